/*
 * Declares a connection pool that is initialized once with a client configuration and a connection
 * manager, then hands out connections and takes them back.
 */
package oracle.stellent.ridc.protocol;

import oracle.stellent.ridc.IdcClientConfig;

public interface ConnectionPool<TConnection extends Connection> {
    void initialize(IdcClientConfig config, ConnectionManager<TConnection, IdcClientConfig> cm)
            throws ProtocolException;

    TConnection acquireConnection() throws ProtocolException;

    void releaseConnection(TConnection connection);
}
