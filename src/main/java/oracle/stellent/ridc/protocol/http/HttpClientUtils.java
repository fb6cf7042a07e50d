/*
 * Bridges the library to commons-httpclient: the flag picks the HttpClient's connection manager,
 * and getCredentials maps the library's credential types to commons-httpclient ones.
 */
package oracle.stellent.ridc.protocol.http;

import oracle.stellent.ridc.auth.impl.BasicCredentials;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;

/**
 * Helpers between the library and commons-httpclient.
 */
public class HttpClientUtils {
    /**
     * @param multiThreaded whether the client may serve several threads at once; a client of one
     *                      pooled connection serves one request at a time
     */
    public static HttpClient createHttpClient(boolean multiThreaded) {
        if (multiThreaded) {
            // MultiThreadedHttpConnectionManager pools connections for use from several threads;
            // SimpleHttpConnectionManager keeps a single connection for one thread at a time.
            return new HttpClient(new MultiThreadedHttpConnectionManager());
        }
        return new HttpClient(new SimpleHttpConnectionManager());
    }

    /**
     * @return the commons-httpclient form of the credentials: BasicCredentials become
     *         UsernamePasswordCredentials; anything else gives null
     */
    public static Credentials getCredentials(oracle.stellent.ridc.auth.Credentials credentials) {
        if (credentials instanceof BasicCredentials) {
            BasicCredentials basic = (BasicCredentials) credentials;
            return new UsernamePasswordCredentials(basic.getUser(), basic.getPassword());
        }
        // Other Credentials kinds, and null, give null, so callers must handle a null result.
        return null;
    }
}
