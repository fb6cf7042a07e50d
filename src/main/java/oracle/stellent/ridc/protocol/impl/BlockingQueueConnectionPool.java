package oracle.stellent.ridc.protocol.impl;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.stellent.ridc.IdcClientConfig;
import oracle.stellent.ridc.common.log.ILog;
import oracle.stellent.ridc.common.log.LogFactory;
import oracle.stellent.ridc.protocol.Connection;
import oracle.stellent.ridc.protocol.ConnectionManager;
import oracle.stellent.ridc.protocol.ConnectionPool;
import oracle.stellent.ridc.protocol.ProtocolException;

/**
 * ConnectionPool implementation that uses a BlockingQueue to
 * store available connections.
 * 
 */
public class BlockingQueueConnectionPool<TConnection extends Connection>
				implements ConnectionPool<TConnection>
{

	private ILog m_log;
	
	private IdcClientConfig m_clientConfig;
	private BlockingQueue<TConnection> m_connections;
	private ConnectionManager<TConnection, IdcClientConfig> m_connectionManager;
	
	/**
	 * Constructor
	 */
	public BlockingQueueConnectionPool()
	{
		m_log = LogFactory.getLog(getClass());
		m_clientConfig = null;
		m_connections = null;
		m_connectionManager = null;
	}
	
	/**
	 * Initialize this ConnectionPool
	 * 
	 * @param clientConfig IdcClientConfig instance
	 * @param connectionManager ConnectionManager to be used
	 * 
	 * @throws ProtocolException
	 */
	public void initialize(IdcClientConfig clientConfig,
					ConnectionManager<TConnection, IdcClientConfig> connectionManager)
		throws ProtocolException
	{
		m_clientConfig = clientConfig;
		m_connectionManager = connectionManager;
		
		// The queue holds exactly getConnectionSize() connections, all created up front. A size
		// below 1 makes ArrayBlockingQueue throw IllegalArgumentException.
		m_connections = new ArrayBlockingQueue<TConnection>(clientConfig.getConnectionSize());
		for(int i = 0; i < clientConfig.getConnectionSize(); i++)
		{
			m_connections.add(m_connectionManager.createConnection(clientConfig));
		}
	   
	}
	
	/**
	 * Aquire a connection from the pool
	 * 
	 * @return available connection
	 * 
	 * @throws ProtocolException
	 */
	public TConnection acquireConnection()
					   	 throws ProtocolException
	{
		TConnection connection;
		try
		{
			// Waits at most getConnectionWaitTime() milliseconds. On timeout poll returns null
			// rather than throwing.
			connection = m_connections.poll(m_clientConfig.getConnectionWaitTime(),
							TimeUnit.MILLISECONDS);
			if(null == connection)
			{
				// Integer division, so a wait of 1500 ms is reported as 1 second.
				throw new ProtocolException("Unable to obtain connection from pool " +
						"after waiting " + (m_clientConfig.getConnectionWaitTime() / 1000L) +
						" seconds");
			}
			try
			{
				m_connectionManager.initializeConnection(connection);
			}
			catch (ProtocolException exp)
			{
				// Hand the taken connection back, or the pool shrinks for good
				releaseConnection(connection);
				throw exp;
			}
		}
		catch (InterruptedException exp)
		{
			throw new ProtocolException("Unable to aquire connection", exp);
		}
	   
	   return connection;
	}

	/**
	 * Release a connection from the pool (make it available again)
	 * 
	 * @param connection instance to be released
	 */
	public void releaseConnection(TConnection connection)
	{
		try
		{
			// A cleanup failure is only logged, and the finally block still returns the connection
			// to the queue.
			m_connectionManager.cleanupConnection(connection);
		}
		catch(Exception exp)
		{
			m_log.log("Error cleaning up connection", exp, ILog.Level.ERROR);
		}
		finally
		{
			// Release for re-acquisition when finished, should not fail
			try
			{
				// Clears any pending interrupt so that put does not fail at once with
				// InterruptedException. The flag is not restored afterwards.
				Thread.interrupted();
				m_connections.put(connection);
			}
			catch(InterruptedException exp)
			{
				m_log.log("Error returning connection to pool", exp, ILog.Level.ERROR);
			}
		}
	}
	
}
