/*
 * Declares how connections are created from a client configuration, prepared for use, and cleaned
 * up; creating and preparing can fail with ProtocolException.
 */
package oracle.stellent.ridc.protocol;

import oracle.stellent.ridc.IdcClientConfig;

public interface ConnectionManager<TConnection extends Connection, TClientConfig extends IdcClientConfig> {
    TConnection createConnection(TClientConfig clientConfig) throws ProtocolException;

    void initializeConnection(TConnection connection) throws ProtocolException;

    void cleanupConnection(TConnection connection);
}
