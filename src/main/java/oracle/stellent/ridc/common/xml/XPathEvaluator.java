/*
 * Evaluates XPath expressions against a DOM element, either given directly or parsed from a
 * stream, and keeps a movable context node that every evaluation starts from. Namespace prefixes
 * come from a supplied NamespaceContext. Failing that, they come from the xmlns declarations on
 * the document element, with the default namespace bound to a chosen prefix. Expressions are
 * compiled by a lazily created XPath that carries this namespace context, and compile or
 * evaluation failures are wrapped in XPathEvaluatorException. setIdAttribute marks attributes as
 * DOM IDs so that getElementById can find elements.
 */
package oracle.stellent.ridc.common.xml;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathEvaluator 
{	
	protected NamespaceContext m_namespaceContext = null;
	protected Element m_documentRoot = null;
	protected XPath m_xpath = null;
	
	/**
	 * The starting point for all relative evaluations; resetContext moves it back to the root
	 * element.
	 */
	protected Node m_contextNode = null;
	
	/**
	 * The prefix bound to the document's default namespace. Only the stream constructor sets it,
	 * so the Element constructors leave the default namespace unmapped.
	 */
	protected String m_defaultPrefix = null;
	
	public XPathEvaluator(Element rootElement)
	{
		m_documentRoot = rootElement;
		m_contextNode = rootElement;
		initNamespaceContext(null);
	}
	
	public XPathEvaluator(Element rootElement, NamespaceContext namespaceContext)
	{
		m_documentRoot = rootElement;
		m_contextNode = rootElement;
		initNamespaceContext(namespaceContext);
	}
	
	public XPathEvaluator(InputStream xmlStream) 
			throws XPathEvaluatorException
	{
		// Non-validating parse with the default namespace bound to the prefix wcm, so an element
		// in the default namespace is addressed as wcm:name.
		this(xmlStream, null, false, "wcm");
	}
	
	public XPathEvaluator(InputStream xmlStream, NamespaceContext namespaceContext, boolean validating, String defaultPrefix) 
		throws XPathEvaluatorException
	{
		try
		{			
			DocumentBuilderFactory documentFactory  = DocumentBuilderFactory.newInstance();
			documentFactory.setValidating(validating);
			// Namespace awareness is needed so that getPrefix and getLocalName in
			// initNamespaceContext report the xmlns declarations.
			documentFactory.setNamespaceAware(true);
			// do not resolve external entities
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			DocumentBuilder builder = documentFactory.newDocumentBuilder();
			Document document = builder.parse(xmlStream);
			
			m_documentRoot = document.getDocumentElement();
			m_contextNode = document.getDocumentElement();
			// Must be set before initNamespaceContext, which reads it to bind the default
			// namespace.
			m_defaultPrefix = defaultPrefix;
			
			initNamespaceContext(namespaceContext);
		}
		catch (Exception exp)
		{
			// Any parse or setup failure, including an I/O error on the stream, is wrapped.
			throw new XPathEvaluatorException(exp);
		}
	}
	
	protected void initNamespaceContext(NamespaceContext namespaceContext)
	{
		if (namespaceContext == null)
		{
			Map<String, String> namespaceMap = new HashMap<String, String>();
			
			// Only the document element's declarations are read, even when the given root is a
			// nested element, so declarations on descendants are not mapped. Example:
			// xmlns="urn:a" xmlns:x="urn:b" with the default prefix wcm yields wcm→urn:a and
			// x→urn:b.
			NamedNodeMap nodeMap = m_documentRoot.getOwnerDocument().getDocumentElement().getAttributes();
			for (int i = 0; i < nodeMap.getLength(); i ++)
			{
				Attr attribute = (Attr)nodeMap.item(i);
				
				String prefix = attribute.getPrefix();
				if ("xmlns".equals(prefix))
				{					
					namespaceMap.put(attribute.getLocalName(), attribute.getValue());
				}
				else if ("xmlns".equals(attribute.getName()) && m_defaultPrefix != null)
				{
					namespaceMap.put(m_defaultPrefix, attribute.getValue());
				}
			}
			
			namespaceContext = new MapNamespaceContext(namespaceMap);
		}
		
		m_namespaceContext = namespaceContext;
	}
	
	public NamespaceContext getNamespaceContext()
	{
		return m_namespaceContext;
	}
	
	public void setIdAttribute(String attribute, boolean enable)
	{
		// A leading // selects from the document root whatever the context node is, so every
		// element in the document that has the attribute is marked.
		NodeList nodeList = evaluateToNodeList("//*");
		for (int i = 0; i < nodeList.getLength();i++)
		{
			Node currentNode = nodeList.item(i);
			if (currentNode instanceof Element)
			{
				Element element = (Element)currentNode;
				if (element.hasAttribute(attribute))
				{
					element.setIdAttribute(attribute, enable);
				}
			}
		}
	}
	
	public Node getElementById(String id)
	{
		// Finds only elements whose attributes are already marked as IDs, for example by
		// setIdAttribute.
		return getRootNode().getOwnerDocument().getElementById(id);
	}
	
	public void setContextNode(Node node)
	{
		m_contextNode = node;
	}
	
	public void setContextNode(String xpath)
	{
		XPathExpression xpathExpr = compileXPathExpression(xpath);
			
		try
		{
			// Evaluated relative to the current context node. If nothing matches, the context is
			// left unchanged rather than set to null.
			Node node = (Node)xpathExpr.evaluate(getContextNode(), XPathConstants.NODE);
			if (node != null)
			{				
				m_contextNode = node;
			}
		}
		catch (XPathExpressionException exp)
		{
			throw new XPathEvaluatorException(exp);
		}
	}
	
	public Node getContextNode()
	{
		return m_contextNode;
	}
	
	
	public Element getRootNode()
	{
		return m_documentRoot;
	}
	
	public void resetContext()
	{
		m_contextNode = getRootNode();
	}
	
	public String evaluateToString(String xpath) 
	{
		return (String)evaluateXPath(xpath, XPathConstants.STRING);
	}
	
	public Node evaluateToNode(String xpath) 
	{
		return (Node)evaluateXPath(xpath, XPathConstants.NODE);
	}
	
	public NodeList evaluateToNodeList(String xpath) 
	{	
		return (NodeList)evaluateXPath(xpath, XPathConstants.NODESET);
	}
	
	protected Object evaluateXPath(String xpath, QName returnType)
	{
		XPathExpression xpathExpr = compileXPathExpression(xpath);
		
		try
		{
			// Relative paths resolve from the context node, so the results depend on earlier
			// setContextNode or resetContext calls.
			return xpathExpr.evaluate(getContextNode(), returnType);
		}
		catch (XPathExpressionException exp)
		{
			throw new XPathEvaluatorException(exp);
		}
	}
	
	protected XPathExpression compileXPathExpression(String xpath) throws XPathEvaluatorException
	{
		XPathExpression expr = null;
		try
		{
			expr = getXPath().compile(xpath);
		}
		catch (XPathExpressionException exp)
		{
			throw new XPathEvaluatorException(exp);
		}
		
		return expr;
	}
	
	protected XPath getXPath()
	{
		// The namespace context is attached only when the XPath is first created. Every
		// constructor sets m_namespaceContext before any evaluation can reach this point.
		if (m_xpath == null)
		{
			m_xpath = XPathFactory.newInstance().newXPath();
			if (m_namespaceContext != null)
			{				
				m_xpath.setNamespaceContext(m_namespaceContext);
			}
		}		
		
		return m_xpath;
	}
}
