/*
 * A user name and password set once by the constructor; HttpClientUtils.getCredentials turns them
 * into commons-httpclient UsernamePasswordCredentials, passing both values through as they are.
 */
package oracle.stellent.ridc.auth.impl;

import oracle.stellent.ridc.auth.Credentials;

/**
 * A user name and a password.
 */
public class BasicCredentials implements Credentials
{
	private String m_user = null;
	private String m_password = null;
	
	public BasicCredentials(String user, String password)
	{
		m_user = user;
		m_password = password;
	}
	
	/**
	 * @return the name of the user
	 */
	public String getUser()
	{
		return m_user;
	}
	
	/**
	 * @return the password of the user
	 */
	public String getPassword()
	{
		return m_password;
	}
}
