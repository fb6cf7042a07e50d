package oracle.stellent.ridc.protocol.intradoc;

import java.util.HashMap;
import java.util.Map;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.protocol.ConnectionManager;
import oracle.stellent.ridc.protocol.ServiceRequest;
import oracle.stellent.ridc.protocol.intradoc.socket.SSLSocketConnectionManager;
import oracle.stellent.ridc.protocol.intradoc.socket.SocketConnection;
import oracle.stellent.ridc.protocol.intradoc.socket.SocketConnectionManager;

/**
 * Intradoc implementation of the IdcClient, utilizes
 * the legacy Intradoc binary protocol across sockets 
 *
 */
public class IntradocClient extends IdcClient<IntradocClientConfig, HdaProtocol, SocketConnection>
{

	/**
	 * Shared by every client and keyed by the scheme part of the connection string, such as "idc"
	 * or "idcs".
	 */
	private static Map<String, SocketConnectionManager> s_socketFactories;
	
	/**
	 * Constructor
	 * 
	 * @param clientManager for this client and client configuration
	 * @param clientConfig configuration for this client
	 */
	public IntradocClient(IdcClientManager clientManager,
						  IntradocClientConfig clientConfig)
	{
		super(clientManager, clientConfig);
	}
	
	/**
	 * Register a ConnectionManager (socket factory) for
	 * a given type
	 */
	public static void registerSocketFactory(String connType,
			SocketConnectionManager socketFactory)
	{
		// Registering an existing type replaces the earlier factory.
		s_socketFactories.put(connType, socketFactory);
	}
	
	/**
	 * Get a ConnectionManager (socket factory) for a given
	 * type.
	 * 
	 * @return null if no factory exists for that type
	 */
	public static SocketConnectionManager getSocketManager(String connType)
	{
		return s_socketFactories.get(connType);
	}
	
	@Override
	protected ConnectionManager<SocketConnection, IntradocClientConfig> createConnectionManager()
	{
		// An unregistered socket type yields null here.
		return getSocketManager(getConfig().getSocketType());
	}

	@Override
	protected HdaProtocol createProtocol(ServiceRequest<SocketConnection> serviceRequest)
	{
		return new HdaProtocol(getDataFactory(), serviceRequest);
	}
	
	static
	{
		// The map is created in this static block, which runs at class initialization, before any
		// static method can use it.
		s_socketFactories = new HashMap<String, SocketConnectionManager>();
		
		// Setup our default connection types for use
		registerSocketFactory("idc", new SocketConnectionManager());
		registerSocketFactory("idcs", new SSLSocketConnectionManager());
	}
}
