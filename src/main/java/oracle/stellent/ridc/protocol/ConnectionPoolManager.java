package oracle.stellent.ridc.protocol;

import java.util.HashMap;
import java.util.Map;

import oracle.stellent.ridc.IdcClientConfig;
import oracle.stellent.ridc.protocol.impl.BlockingQueueConnectionPool;
import oracle.stellent.ridc.protocol.impl.SimpleConnectionPool;

/**
 * A thread model manager. Maintains a set of different threading models
 * that are supported by the <code>IdcClient</code>.
 */
public class ConnectionPoolManager {

    private Map<String, Class<? extends ConnectionPool>> m_connectionPools =
            new HashMap<String, Class<? extends ConnectionPool>>();

    /**
     * Construct a new <code>ConnectionPoolManager</code> object.
     */
    public ConnectionPoolManager() {
        // Built-in names. Registering "pool" or "simple" again replaces these defaults.
        m_connectionPools.put("pool", BlockingQueueConnectionPool.class);
        m_connectionPools.put("simple", SimpleConnectionPool.class);
    }

    /**
     * Register a new <code>ConnectionPool</code> class with the client manager.  This
     * registers a new threading model that would be selected on a per connection basis.<br>
     * <br>
     *
     * @param name the name the <code>ConnectionPool</code> class is registered under.
     * @param connectionPool the <code>ConnectionPool</code> class.
     */
    public void registerConnectionPool(String name, Class<? extends ConnectionPool> connectionPool) {
        // A later registration under an existing name replaces the earlier class.
        m_connectionPools.put(name, connectionPool);
    }

    public boolean isConnectionPoolRegistered(String name) {
        return m_connectionPools.containsKey(name);
    }

    public <TCon extends Connection> ConnectionPool<TCon> createConnectionPool(String name, IdcClientConfig config, ConnectionManager<TCon, IdcClientConfig> manager)
            throws ProtocolException {
        Class<? extends ConnectionPool> modelClass = m_connectionPools.get(name);
        ConnectionPool<TCon> threadModel = null;
        if (null != modelClass) {
            try {
                // The class needs an accessible no-argument constructor. A failure here or in
                // initialize becomes a ProtocolException naming the class.
                threadModel = modelClass.newInstance();
                threadModel.initialize(config, manager);
            }
            catch (Exception exp) {
                throw new ProtocolException(String.format("Unable to initialize threading model %s", modelClass
                        .getName()), exp);
            }
        }
        // Returns null when nothing is registered under the name, so callers must check the
        // result.
        return threadModel;
    }
}
