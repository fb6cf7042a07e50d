/*
 * Checks that XPathEvaluator resolves prefixes of a namespaced document and that its context node
 * can be moved and reset. Also checks that both a malformed document and a malformed expression
 * raise XPathEvaluatorException.
 */
package oracle.stellent.ridc.common.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class XPathEvaluatorTest
{
	private static InputStream xml(String text) throws Exception
	{
		return new ByteArrayInputStream(text.getBytes("UTF-8"));
	}
	
	@Test
	public void evaluatesWithRootPrefixesAndMovesContext() throws Exception
	{
		// The root's own prefix r resolves as declared. The elements in the default namespace are
		// reached through the prefix wcm, as the expressions below expect.
		XPathEvaluator evaluator = new XPathEvaluator(xml("<r:root xmlns='urn:default' xmlns:r='urn:root'>"
				+ "<item id='i1'><name>first</name></item><item id='i2'><name>second</name></item>"
				+ "<r:meta>m</r:meta></r:root>"));
		
		assertEquals("second", evaluator.evaluateToString("/r:root/wcm:item[2]/wcm:name"));
		// A relative expression starts at the context node, which begins at the root element, so
		// r:meta is found without a leading path.
		assertEquals("m", evaluator.evaluateToNode("r:meta").getTextContent());
		assertEquals(2, evaluator.evaluateToNodeList("wcm:item").getLength());
		
		// setContextNode moves evaluation to the second item, and resetContext returns it to the
		// root element, so "wcm:item/wcm:name" then picks the first item.
		evaluator.setContextNode("wcm:item[2]");
		assertEquals("second", evaluator.evaluateToString("wcm:name"));
		evaluator.resetContext();
		assertEquals("first", evaluator.evaluateToString("wcm:item/wcm:name"));
		
		// Declaring id as an ID attribute is what lets getElementById find i2. The element's text
		// content is that of its single name child.
		evaluator.setIdAttribute("id", true);
		assertEquals("second", evaluator.getElementById("i2").getTextContent());
	}
	
	@Test
	public void malformedDocumentOrExpressionRaises() throws Exception
	{
		try
		{
			new XPathEvaluator(xml("<root><unclosed></root>"));
			fail("a malformed document was read");
		}
		catch (XPathEvaluatorException expected)
		{
		}
		try
		{
			new XPathEvaluator(xml("<root/>")).evaluateToString("wcm:item[");
			fail("a malformed expression was evaluated");
		}
		catch (XPathEvaluatorException expected)
		{
		}
	}
}
