/*
 * Holds connection settings as string properties in a map, with typed getters that parse the
 * stored text and fall back to fixed defaults. The typed setters store values back as strings, so
 * a value set with setConnectionSize reads back through getIntProperty.
 */
package oracle.stellent.ridc;

import java.util.HashMap;

/**
* Specifies the configuration parameters used to connect to a Content Server instance.  This
* class is a thin wrapper around the generic properties.
*/
public class IdcClientConfig
{
	/**
	 * The keys used here are url, connectionSize, connectionWaitTime, connectionPool and
	 * socketTimeout. Subclasses can read other keys through the protected typed getters.
	 */
	private java.util.Map<String, String> m_properties = new HashMap<String, String>();
	
	public void setProperties(java.util.Map<String, String> properties)
	{
		// Stores the caller's map itself, so later changes to that map are visible here, and
		// setProperty writes into it.
		m_properties = properties;
	}
	
	public java.util.Collection<String> getPropertyNames()
	{
		return m_properties.keySet();
	}
	
	public void setProperty(String name, String value)
	{
		m_properties.put(name, value); 
	}
	
	public String getProperty(String name)
	{
		return m_properties.get(name);
	}	
	
	
	public String getConnectionString()
	{
		return getProperty("url");
	}
	
	public void setConnectionString(String connectionString)
	{
		setProperty("url", connectionString);
	}
	
	public int getConnectionSize()
	{
		// Returns 20 when the property is unset or is not an int; for example, "abc" or "20.5"
		// both give 20.
		return getIntProperty("connectionSize", 20);
	}
	
	public void setConnectionSize(int size)
	{
		setProperty("connectionSize", String.valueOf(size));
	}
	
	public long getConnectionWaitTime()
	{
		// Returns 30000 when the property is unset or does not parse as a long.
		return getLongProperty("connectionWaitTime", 30000L);
	}
	
	public void setConnectionWaitTime(long waitTime)
	{
		setProperty("connectionWaitTime", String.valueOf(waitTime));		
	}
	
	public String getConnectionPool()
	{
		// Names the pool model that IdcClient looks up. If the default "pool" is not registered,
		// IdcClient replaces it with "simple".
		return getStringProperty("connectionPool", "pool");
	}
	
	public void setConnectionPool(String model)
	{
		setProperty("connectionPool", model);
	}
	
	public int getSocketTimeout()
	{
		// Returns 60000 when the property is unset or does not parse as an int.
		return getIntProperty("socketTimeout", 60000);
	}
	
	public void setSocketTimeout(int timeout)
	{
		setProperty("socketTimeout", String.valueOf(timeout));
	}
		
	
	protected String getStringProperty(String name, String defaultValue)
	{
		String text = getProperty(name);
		if (text != null)
		{
			return text;
		}
		
		return defaultValue;
	}
	
	/**
	 * A parse failure is swallowed, so a malformed value behaves exactly like an unset one.
	 */
	protected int getIntProperty(String name, int defaultValue)
	{
		String text = getProperty(name);
		if (text != null)
		{
			try
			{
				return Integer.parseInt(text);
			}
			catch (NumberFormatException exp)
			{
				//ignore and return default
			}
		}
		
		return defaultValue;
	}
	
	protected long getLongProperty(String name, long defaultValue)
	{
		String text = getProperty(name);
		if (text != null)
		{
			try
			{
				return Long.parseLong(text);
			}
			catch (NumberFormatException exp)
			{
				//ignore and return default
			}
		}
		
		return defaultValue;
	}
	
	protected boolean getBooleanProperty(String name, boolean defaultValue)
	{
		String text = getProperty(name);
		if (text != null)
		{
			// Any non-null value other than "true" in any letter case, such as "yes" or "1", gives
			// false. Only an unset property yields the default.
			return "true".equalsIgnoreCase(text);
		}
		
		return defaultValue;
	}
}
