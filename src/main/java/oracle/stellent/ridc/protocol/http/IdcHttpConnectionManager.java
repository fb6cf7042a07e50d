/*
 * Builds HTTP connections, each wrapping a new HttpClient whose socket read timeout comes from the
 * client config, and resets a connection on cleanup; initialization does nothing.
 */
package oracle.stellent.ridc.protocol.http;

import oracle.stellent.ridc.protocol.ConnectionManager;

public class IdcHttpConnectionManager implements ConnectionManager<IdcHttpClientConnection, IdcHttpClientConfig> {

    public IdcHttpClientConnection createConnection(IdcHttpClientConfig clientConfig) {
        IdcHttpClientConnection connection = new IdcHttpClientConnection(HttpClientUtils.createHttpClient(false));
        // The timeout is set on the HttpClient's connection manager parameters, so it applies to
        // the sockets that manager opens; commons-httpclient reads it in milliseconds.
        connection.getHttpClient().getHttpConnectionManager().getParams().setSoTimeout(clientConfig.getSocketTimeout());
        return connection;
    }

    public void initializeConnection(IdcHttpClientConnection connection) {
        // empty method, no-op
    }

    public void cleanupConnection(IdcHttpClientConnection connection) {
        connection.reset(true);
    }

}
