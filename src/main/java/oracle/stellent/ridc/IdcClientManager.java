/*
 * Shared state for clients: each client constructor takes a manager, as Example shows, and every
 * client built on one manager gets the same ConnectionPoolManager, made once with the manager.
 */
package oracle.stellent.ridc;

import oracle.stellent.ridc.protocol.ConnectionPoolManager;

/**
 * Holds what the clients made with it share: the connection pool models that they may use.
 */
public class IdcClientManager
{
	/**
	 * One pool manager for each client manager, so a pool class registered here serves every
	 * client that takes this manager.
	 */
	private ConnectionPoolManager m_connectionPoolManager = new ConnectionPoolManager();
	
	/**
	 * @return the connection pool manager of this client manager
	 */
	public ConnectionPoolManager getConnectionPoolManager()
	{
		return m_connectionPoolManager;
	}
}
