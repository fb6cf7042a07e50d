/*
 * Holds one HttpClient together with the HttpMethod of the request it is serving. The protocol
 * sets the method with setMethod and reads the answer through getMethod. reset releases the
 * method's connection and, when asked, also wipes the client's state before the connection serves
 * someone else.
 */
package oracle.stellent.ridc.protocol.http;

import oracle.stellent.ridc.protocol.Connection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

/**
 * A connection of IdcHttpClient: an HttpClient, and the method of the request that it serves.
 */
public class IdcHttpClientConnection extends Connection {
    private HttpClient m_httpClient = null;
    private HttpMethod m_method = null;

    public IdcHttpClientConnection(HttpClient httpClient) {
        m_httpClient = httpClient;
    }

    public HttpClient getHttpClient() {
        return m_httpClient;
    }

    /**
     * @return the method whose status, headers and body the protocol reads
     */
    public HttpMethod getMethod() {
        return m_method;
    }

    public void setMethod(HttpMethod method) {
        m_method = method;
    }

    /**
     * @return true while a request's method is held, until the connection is reset
     */
    @Override
    public boolean isConnected() {
        // The answer depends only on the held method. A new connection therefore reads as not
        // connected until setMethod is called, and reads so again after reset, even though its
        // HttpClient lives on.
        return m_method != null;
    }

    @Override
    public void reset() {
        reset(false);
    }

    /**
     * Releases the method's connection.
     *
     * @param clearState also clear the client's state, its credentials among them, so that
     *                   nothing of one request's user is sent with the next request
     */
    public void reset(boolean clearState) {
        super.reset();
        if (m_method != null) {
            // Releasing the method hands its underlying connection back to the HttpClient.
            // Clearing the field afterwards makes a second reset skip this step and turns
            // isConnected false.
            m_method.releaseConnection();
            m_method = null;
        }
        if (clearState) {
            // Preemptive authentication is switched off as well as the state being cleared.
            // IdcHttpClientTest checks that a second user's request over the reused connection
            // carries no Authorization header.
            m_httpClient.getState().clear();
            m_httpClient.getParams().setAuthenticationPreemptive(false);
        }
    }
}
