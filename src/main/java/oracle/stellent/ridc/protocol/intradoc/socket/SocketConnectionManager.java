/*
 * A plain-socket ConnectionManager for the pools. createConnection only constructs a
 * SocketConnection from the config, initializeConnection connects it, and cleanupConnection closes
 * it. A connection is therefore open only between a pool's acquire and its release.
 */
package oracle.stellent.ridc.protocol.intradoc.socket;

import oracle.stellent.ridc.protocol.ConnectionManager;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.intradoc.IntradocClientConfig;

/**
 * Makes plain socket connections: each is connected when a pool hands it out and closed when it
 * comes back.
 */
public class SocketConnectionManager implements ConnectionManager<SocketConnection, IntradocClientConfig> {
    public SocketConnectionManager() {
    }

    public SocketConnection createConnection(IntradocClientConfig clientConfig) throws ProtocolException {
        return new SocketConnection(clientConfig);
    }

    public void initializeConnection(SocketConnection connection) throws ProtocolException {
        connection.connect();
    }

    public void cleanupConnection(SocketConnection connection) {
        connection.close();
    }
}
