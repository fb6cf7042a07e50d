package oracle.stellent.ridc;

import oracle.stellent.ridc.auth.Credentials;
import oracle.stellent.ridc.auth.impl.BasicCredentials;

/**
 * IdcContext identifies the user when performing requests 
 */
public class IdcContext
{
	public final static String USER_AGENT = "Java; Stellent CIS 11g";
	public final static String DEFAULT_USER = "anonymous";
	public final static String DEFAULT_ENCODING = "UTF-8";
	
	private String m_user = null;
	private Credentials m_credentials = null;
	private String m_encoding = null;
	/**
	 * Unlike user and encoding, setUserAgent(null) is returned as null with no fallback.
	 */
	private String m_userAgent = USER_AGENT;
	
	
	public IdcContext()
	{
		
	}
	public IdcContext(String user)
	{
		m_user = user;		
	}
	
	public IdcContext(String user, String password)
	{
		m_user = user;
		// Credentials take the user name at construction; a later setUser does not change them.
		m_credentials = new BasicCredentials(m_user, password);
	}
	
	public IdcContext(String user, Credentials credentials)
	{
		m_user = user;		
		m_credentials = credentials;
	}
	
	/**
	 * @return the name of the user
	 */
	public String getUser()
	{
		if (m_user == null)
		{
			// A null user resolves to "anonymous" on read and is stored; after setUser(null) the
			// next read gives "anonymous" again.
			m_user = DEFAULT_USER;
		}
		
		return m_user;
	}
	
	/**
	 * Set the name of the user
	 * @param user The name of the user making the request
	 */
	public void setUser(String user)
	{
		m_user = user;
	}
	
	/**
	 * @return true, if credentials have been set for the context
	 */
	public boolean hasCredentials()
	{
		return (m_credentials != null);
	}
	
	/**
	 * @return Gets the credentials associated with the user
	 */
	public Credentials getCredentials()
	{
		return m_credentials;
	}
	
	/**
	 * Sets the credentials associated with the user
	 * @param credentials credentials, such as username, password, etc.
	 */
	public void setCredentials(Credentials credentials)
	{
		m_credentials = credentials;
	}
	
	/**
	 * @return The character set encoding to use, default is UTF-8
	 */
	public String getEncoding()
	{
		if (m_encoding == null)
		{
			// Same lazy fallback as the user: null becomes UTF-8 when read.
			m_encoding = DEFAULT_ENCODING;
		}
		
		return m_encoding;
	}
	
	/**
	 * @param encoding The character set encoding to use, default is UTF-8
	 */
	public void setEncoding(String encoding)
	{
		m_encoding = encoding;
	}
	
	/**
	 * @return Returns agent information about the client software
	 */
	public String getUserAgent()
	{
		return m_userAgent;
	}
	
	/**
	 * @param userAgent Agent information about the client software
	 */
	public void setUserAgent(String userAgent)
	{
		m_userAgent = userAgent;
	}
}
