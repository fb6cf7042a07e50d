package oracle.stellent.ridc.protocol.intradoc;

import oracle.stellent.ridc.IdcClientConfig;

/**
 * IdcClientConfig for the Intradoc implementation
 * of IdcClient
 * 
 */
public class IntradocClientConfig extends IdcClientConfig
{
	private String m_hostname = null;
	/**
	 * Used when the connection string names a host without a port.
	 */
	private int m_port = 4444;
	private String m_socketType = "idc";
	
	/**
	 * Constructor
	 */
	public IntradocClientConfig()
	{
	}
	
	/**
	 * Get the host name of the Intradoc server to connect to.
	 * @return
	 */
	public String getHostname()
	{
		return m_hostname;
	}
	
	/**
	 * Get the port of the Intradoc server to connect to
	 * @return
	 */
	public int getPort()
	{
		return m_port;
	}
	
	/**
	 * Get the socket type to utilize
	 * 
	 * @return
	 */
	public String getSocketType()
	{
		return m_socketType;
	}
	
	/**
	 * Get the keystore file for use in authentication and encryption
	 * @return
	 */
	public String getKeystoreFile()
	{
		// SSL settings are kept as generic config properties under "ssl..." keys, not as fields of
		// this class.
		return getProperty("sslKeystoreFile");
	}
	
	/**
	 * Set the keystore file for use in authentication and encryption
	 * @param keystoreFile
	 */
	public void setKeystoreFile(String keystoreFile)
	{
		setProperty("sslKeystoreFile", keystoreFile);
	}
	
	/**
	 * Get the keystore password for use in authentication and encryption
	 * @return
	 */
	public String getKeystorePassword()
	{
		return getProperty("sslKeystorePassword");
	}
	
	/**
	 * Set the keystore password for use in authentication and encryption
	 * @param password
	 */
	public void setKeystorePassword(String password)
	{
		setProperty("sslKeystorePassword", password);
	}
	
	/**
	 * Get the algorithm to utilize
	 * @return
	 */
	public String getAlgorithm()
	{
		return getProperty("sslAlgorithm");
	}
	
	/**
	 * Set the algorithm to utilize
	 * @param algorithm
	 */
	public void setAlgorithm(String algorithm)
	{
		setProperty("sslAlgorithm", algorithm);
	}
	
	/**
	 * Get the keystore alias 
	 * @return
	 */
	public String getKeystoreAlias()
	{
		return getProperty("sslKeystoreAlias");
	}
	
	/**
	 * Set the keystore alias
	 * @param alias
	 */
	public void setKeystoreAlias(String alias)
	{
		setProperty("sslKeystoreAlias", alias);
	}
	
	/**
	 * Get the keystore alias password
	 * @return
	 */
	public String getKeystoreAliasPassword()
	{
		return getProperty("sslKeystoreAliasPassword");
	}
	
	/**
	 * Set the keystore alias password
	 * @param password
	 */
	public void setKeystoreAliasPassword(String password)
	{
		setProperty("sslKeystoreAliasPassword", password);
	}
	
	/**
	 * Get the trust manager file
	 * @return
	 */
	public String getTrustManagerFile()
	{
		return getProperty("sslTrustManagerFile");
	}
	
	/**
	 * Set the trust manager file
	 * @param trustFile
	 */
	public void setTrustManagerFile(String trustFile)
	{
		setProperty("sslTrustManagerFile", trustFile);
	}
	
	/**
	 * Get the trust manager password
	 * @return
	 */
	public String getTrustManagerPassword()
	{
		return getProperty("sslTrustManagerPassword");
	}
	
	/**
	 * Set the trust manager password
	 * @param password
	 */
	public void setTrustManagerPassword(String password)
	{
		setProperty("sslTrustManagerPassword", password);
	}
	
	@Override
	public void setConnectionString(String connectionString)
	{
		super.setConnectionString(connectionString);
		
		// Pull socket parameters out of the connection string
		int index = getConnectionString().indexOf("://");
		// Without "://" the string is stored, but the socket type, host and port keep their
		// previous values.
		if(index != -1)
		{
			// First part of the connection string determines the socket type
			m_socketType = getConnectionString().substring(0, index);
		
			String [] hostAndPort = getConnectionString().substring(index +
							3).split(":");
			if(hostAndPort.length == 1)
			{
				// Just have a host name
				m_hostname = hostAndPort[0];
			}
			else if(hostAndPort.length == 2)
			{
				// Have a host name and port
				m_hostname = hostAndPort[0];
				// A non-numeric port throws NumberFormatException from here.
				m_port = Integer.parseInt(hostAndPort[1]);
			}
			else
			{
				// Not a valid connection string
				throw new RuntimeException("Connection string malformed: " +
									connectionString);
			}
		}
	}
}
