/*
 * Sends service requests to a server over pooled connections and leaves the transport details to
 * subclasses. On first use, initialize builds a connection manager through the subclass hook. It
 * then builds a connection pool through the client manager's pool manager and hands that pool the
 * connection manager. sendRequest acquires a pooled connection, wraps it with the user context and
 * binder in a ServiceRequest, and lets the subclass protocol write the request and read the
 * response. The connection goes back to the pool when the response's close method runs, or at once
 * if the exchange throws.
 */
package oracle.stellent.ridc;

import java.io.IOException;

import oracle.stellent.ridc.common.io.CloseNotifyInputStream;
import oracle.stellent.ridc.common.log.ILog;
import oracle.stellent.ridc.common.log.LogFactory;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.impl.DataFactoryImpl;
import oracle.stellent.ridc.protocol.Connection;
import oracle.stellent.ridc.protocol.ConnectionManager;
import oracle.stellent.ridc.protocol.ConnectionPool;
import oracle.stellent.ridc.protocol.Protocol;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceRequest;
import oracle.stellent.ridc.protocol.ServiceResponse;

/**
 * Base class for all client implementations
 * @param <TConfig> IdcClientConfig class for the client implementation
 * @param <TProtocol> Protocol implementation for the client
 * @param <TConnection> Connection implementation for the client
*/
public abstract class IdcClient<TConfig extends IdcClientConfig, TProtocol extends Protocol, TConnection extends Connection>
{
	/**
	 * The logger is looked up with getClass(), so it is keyed to the concrete subclass rather than
	 * to this base class.
	 */
	private ILog m_log = LogFactory.getLog(getClass());	
	private DataFactory m_dataFactory = new DataFactoryImpl();	
	private TConfig m_clientConfig = null;
	private ConnectionPool<TConnection> m_connectionPool = null;
	private ConnectionManager<TConnection, TConfig> m_connectionManager = null; 
	/**
	 * Volatile so that sendRequest can read the flag without locking. initialize rechecks it under
	 * the lock, so concurrent first calls build only one manager and one pool.
	 */
	private volatile boolean m_initialized = false;
	private IdcClientManager m_clientManager = null;
	
	protected IdcClient(IdcClientManager clientManager, TConfig clientConfig)
	{
		m_clientManager = clientManager;
		m_clientConfig = clientConfig;
	}
	
	public synchronized void setInitialized(boolean initialized)
	{
		m_initialized = initialized;
	}
	
	/**
	 * Order matters here: createConnectionPool passes getConnectionManager() to the pool manager,
	 * so the manager must exist before the pool is built. The flag is set last, so if either step
	 * throws, the next call tries again.
	 */
	public synchronized void initialize() throws IdcClientException
	{
		if (isInitialized() == false)
		{
			m_connectionManager = createConnectionManager();
			m_connectionPool = createConnectionPool();
			
			setInitialized(true);
		}		
	}
	
	public boolean isInitialized()
	{
		return m_initialized;
	}
	
	public DataFactory getDataFactory() 
	{
		return m_dataFactory;
	}
	
	public DataBinder createBinder()
	{
		return getDataFactory().createBinder();
	}
	
	public void setDataFactory(DataFactory dataFactory) 
	{
		m_dataFactory = dataFactory;
	}
	
	public TConfig getConfig()
	{
		return m_clientConfig;
	}
	
	/**
	 * @return ConnectionPool
	 * @throws ProtocolException
	 */
	public ConnectionPool<TConnection> getConnectionPool() throws ProtocolException
	{
		// Null until initialize has run; sendRequest calls initialize first for that reason.
		return m_connectionPool;
	}
	
	/**
	 * @return ConnectionManager
	 */
	public ConnectionManager<TConnection, TConfig> getConnectionManager()
	{
		return m_connectionManager;
	}
	
	/**
	 * Sends a service request corresponding to the content and user context in the DataBinder
	 * @param userContext - Specifies the user associated with the request
	 * @param dataBinder - Specifies the request parameters and content 
	 * @return ServiceResponse
	 * @throws IdcClientException
	 */
	public ServiceResponse sendRequest(IdcContext userContext, DataBinder dataBinder) throws IdcClientException
	{
		if (isInitialized() == false)
		{
			initialize();
		}
		
		// On success the connection stays checked out. The default createResponse hands its
		// release to the response's close method instead.
		TConnection connection = getConnectionPool().acquireConnection();
		boolean releaseConnection = false;
		
		try
		{
			ServiceRequest<TConnection> serviceRequest = createRequest(userContext, dataBinder, connection);
	
			Protocol protocol = createProtocol(serviceRequest);
			
			protocol.writeRequest();
			
			return createResponse(serviceRequest, protocol, protocol.readResponse());
		}
		catch (IdcClientException exp)
		{
			// A failure releases the connection right away, because no response will exist to
			// release it later. The exception is rethrown unchanged.
			releaseConnection = true;
			throw exp;
		}
		catch (RuntimeException exp)
		{
			releaseConnection = true;
			throw exp;
		}
		finally
		{
			if (releaseConnection)
			{
				getConnectionPool().releaseConnection(connection);
			}
		}
	}
	
	protected abstract TProtocol createProtocol(ServiceRequest<TConnection> serviceRequest);
	
	protected abstract ConnectionManager<TConnection, TConfig> createConnectionManager(); 
	
	protected ServiceRequest<TConnection> createRequest(IdcContext userContext, DataBinder dataBinder, TConnection connection)
	{
		return new ServiceRequest<TConnection>(userContext, dataBinder, connection); 
	}
	
	protected ServiceResponse createResponse(final ServiceRequest<TConnection> request, Protocol protocol, ServiceResponse response)
	{
		// The release of the connection is deferred to the response's close. A ProtocolException
		// caused by an IOException is rethrown as that IOException, so the stream's caller sees an
		// I/O failure. Any other ProtocolException from the release is dropped.
		response.setCloseMethod(new CloseNotifyInputStream.CloseMethod()
		{
			@Override
			public void close() throws IOException
			{
				try
				{
					getConnectionPool().releaseConnection(request.getConnection());
				}
				catch (ProtocolException exp)
				{
					if (exp.isIOException())
					{
						throw (IOException)exp.getCause(); 
					}	
				}
			}
		});
		
		return response;
	}
	
	protected ConnectionPool<TConnection> createConnectionPool() throws ProtocolException
	{
		// Example: with no connectionPool property, the config returns "pool". If no pool is
		// registered under that name, or under a custom name, a warning is logged and the "simple"
		// model is used instead.
		String model = getConfig().getConnectionPool();
		if (m_clientManager.getConnectionPoolManager().isConnectionPoolRegistered(model) == false)
		{
			m_log.log(String.format("Threading model %s is invalid; defaulting to simple thread model", model), ILog.Level.WARN);
			model = "simple";
		}
		
		// The raw ConnectionManager cast drops the generic types for the pool manager call. It
		// relies on initialize having set the connection manager before this call.
		return m_clientManager.getConnectionPoolManager().createConnectionPool(model, getConfig(), (ConnectionManager)getConnectionManager());
	}
}
