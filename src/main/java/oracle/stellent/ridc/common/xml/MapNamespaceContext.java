/*
 * Answers XPath namespace lookups from a prefix-to-URI map. The map is held by reference, so later
 * changes to it are seen. getPrefix takes the first result of getPrefixes.
 */
package oracle.stellent.ridc.common.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A namespace context over a map of prefix to namespace URI.
 */
public class MapNamespaceContext implements NamespaceContext
{
	private Map<String, String> m_namespaces = null;
	
	public MapNamespaceContext(Map<String, String> namespaces)
	{
		m_namespaces = namespaces;
	}
	
	public String getNamespaceURI(String prefix)
	{
		// A null prefix throws, while the reserved xml and xmlns prefixes resolve to their fixed
		// URIs whatever the map holds.
		if (prefix == null)
		{
			throw new IllegalArgumentException("prefix is null");
		}
		if (XMLConstants.XML_NS_PREFIX.equals(prefix))
		{
			return XMLConstants.XML_NS_URI;
		}
		if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix))
		{
			return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
		}
		
		String uri = m_namespaces.get(prefix);
		// An unbound prefix gives NULL_NS_URI rather than null.
		return (uri != null) ? uri : XMLConstants.NULL_NS_URI;
	}
	
	public String getPrefix(String namespaceURI)
	{
		Iterator<String> prefixes = getPrefixes(namespaceURI);
		return prefixes.hasNext() ? prefixes.next() : null;
	}
	
	public Iterator<String> getPrefixes(String namespaceURI)
	{
		List<String> prefixes = new ArrayList<String>();
		// A linear scan by value, so several prefixes may match; their order, and so getPrefix's
		// choice, is the map's iteration order.
		for (Map.Entry<String, String> namespace : m_namespaces.entrySet())
		{
			if (namespace.getValue().equals(namespaceURI))
			{
				prefixes.add(namespace.getKey());
			}
		}
		return prefixes.iterator();
	}
}
