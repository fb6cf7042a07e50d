/*
 * Small string helpers: a null-or-empty test and a comma splitter.
 */
package oracle.stellent.ridc.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public class StringTools
{
	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String text)
	{
		return text == null || text.length() == 0;
	}
	
	/**
	 * @return the comma separated values of the text, each trimmed; empty ones are left out
	 */
	public static List<String> getListFromCsv(String text)
	{
		List<String> list = new ArrayList<String>();
		// " a, ,b " gives [a, b]: values are trimmed, and those that trim to nothing are dropped.
		for (String value : text.split(","))
		{
			if (value.trim().length() > 0)
			{
				list.add(value.trim());
			}
		}
		return list;
	}
}
