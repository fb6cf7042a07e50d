/*
 * Supplies SSL connections: the manager keeps its parent's behaviour and only overrides the
 * factory method, so each connection it creates is an SSLSocketConnection built from the given
 * config.
 */
package oracle.stellent.ridc.protocol.intradoc.socket;

import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.intradoc.IntradocClientConfig;

public class SSLSocketConnectionManager extends SocketConnectionManager {
    public SSLSocketConnectionManager() {
        super();
    }

    @Override
    public SocketConnection createConnection(IntradocClientConfig clientConfig) throws ProtocolException {
        return new SSLSocketConnection(clientConfig);
    }
    
}
