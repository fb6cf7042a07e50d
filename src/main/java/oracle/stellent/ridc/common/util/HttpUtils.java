/*
 * Builds a URL query string from a map, encoding each name and value separately so that an '=' or
 * '&' inside them cannot break the pairs.
 */
package oracle.stellent.ridc.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP helpers.
 */
public class HttpUtils
{
	/**
	 * @return the parameters as a URL query, "name=value&amp;name=value", each name and value
	 *         URL-encoded in UTF-8
	 */
	public static String createQueryFromParameters(Map<String, String> parameters)
					throws UnsupportedEncodingException
	{
		StringBuilder query = new StringBuilder();
		// Pairs follow the map's iteration order; an entry "a b" to "c&d" gives "a+b=c%26d".
		for (Map.Entry<String, String> parameter : parameters.entrySet())
		{
			if (query.length() > 0)
			{
				query.append('&');
			}
			query.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=');
			query.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
		}
		return query.toString();
	}
}
