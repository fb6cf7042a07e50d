/*
 * Gives out connections without a bound and without reuse. acquireConnection has the
 * ConnectionManager create and then initialize a new connection, and releaseConnection has it
 * clean that connection up. initialize must be called first, since both other methods go through
 * the fields it sets.
 */
package oracle.stellent.ridc.protocol.impl;

import oracle.stellent.ridc.IdcClientConfig;
import oracle.stellent.ridc.protocol.Connection;
import oracle.stellent.ridc.protocol.ConnectionManager;
import oracle.stellent.ridc.protocol.ConnectionPool;
import oracle.stellent.ridc.protocol.ProtocolException;

/**
 * ConnectionPool implementation without a bound: each acquire creates
 * and initializes a new connection, and each release cleans it up.
 */
public class SimpleConnectionPool<TConnection extends Connection>
				implements ConnectionPool<TConnection>
{
	private IdcClientConfig m_clientConfig;
	private ConnectionManager<TConnection, IdcClientConfig> m_connectionManager;
	
	/**
	 * Initialize this ConnectionPool
	 * 
	 * @param clientConfig IdcClientConfig instance
	 * @param connectionManager ConnectionManager to be used
	 */
	public void initialize(IdcClientConfig clientConfig,
					ConnectionManager<TConnection, IdcClientConfig> connectionManager)
	{
		m_clientConfig = clientConfig;
		m_connectionManager = connectionManager;
	}
	
	/**
	 * Create and initialize a new connection
	 * 
	 * @return the new connection
	 * 
	 * @throws ProtocolException
	 */
	public TConnection acquireConnection()
					   	 throws ProtocolException
	{
		// Creation and initialization are separate steps of the manager. For
		// SocketConnectionManager the second step opens the socket, so a failed connect surfaces
		// here as a ProtocolException after the connection object already exists.
		TConnection connection = m_connectionManager.createConnection(m_clientConfig);
		m_connectionManager.initializeConnection(connection);
		return connection;
	}
	
	/**
	 * Clean up a connection that is no longer needed
	 * 
	 * @param connection instance to be released
	 */
	public void releaseConnection(TConnection connection)
	{
		// Nothing is kept after release: every acquire builds a fresh connection, and no count
		// limits how many are out at once.
		m_connectionManager.cleanupConnection(connection);
	}
}
