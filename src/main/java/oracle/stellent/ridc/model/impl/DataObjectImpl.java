/*
 * A HashMap of local values with a boolean reader.
 */
package oracle.stellent.ridc.model.impl;

import java.util.HashMap;

import oracle.stellent.ridc.model.DataObject;

/**
 * A DataObject over a HashMap.
 */
public class DataObjectImpl extends HashMap<String, String> implements DataObject
{
	private static final long serialVersionUID = 1L;
	
	public boolean getBoolean(String name, boolean defaultValue)
	{
		String value = get(name);
		if (value == null)
		{
			return defaultValue;
		}
		// "1" and "TRUE" give true, while "yes" or "0" give false; only an absent name yields the
		// default.
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}
}
