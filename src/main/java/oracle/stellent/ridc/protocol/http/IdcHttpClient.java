/*
 * Specializes the generic client for HTTP. It supplies an IdcHttpConnectionManager for making
 * connections and builds one IdcHttpProtocol per service request from the client's data factory
 * and config. When the user context holds usable credentials, it attaches them to the request's
 * HttpClient before the request is returned.
 */
package oracle.stellent.ridc.protocol.http;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.protocol.ConnectionManager;
import oracle.stellent.ridc.protocol.ServiceRequest;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.auth.AuthScope;

public class IdcHttpClient extends IdcClient<IdcHttpClientConfig, IdcHttpProtocol, IdcHttpClientConnection> {

    public IdcHttpClient(IdcClientManager clientManager, IdcHttpClientConfig clientConfig) {
        super(clientManager, clientConfig);
    }

    protected ConnectionManager<IdcHttpClientConnection, IdcHttpClientConfig> createConnectionManager() {
        return new IdcHttpConnectionManager();
    }

    protected IdcHttpProtocol createProtocol(ServiceRequest<IdcHttpClientConnection> serviceRequest) {
        return new IdcHttpProtocol(serviceRequest, getDataFactory(), getConfig());
    }

    protected ServiceRequest<IdcHttpClientConnection> createRequest(IdcContext userContext, DataBinder dataBinder,
                                                                    IdcHttpClientConnection connection) {
        ServiceRequest<IdcHttpClientConnection> request = super.createRequest(userContext, dataBinder, connection);
        // Credentials are attached only when the context has them and HttpClientUtils converts
        // them to a non-null Credentials object; otherwise the request is returned untouched.
        if (request.getUserContext().hasCredentials()) {
            Credentials credentials = HttpClientUtils.getCredentials(request.getUserContext().getCredentials());
            if (null != credentials) {
                // AuthScope.ANY applies these credentials to any host, port and realm this
                // HttpClient contacts.
                request.getConnection().getHttpClient().getState().setCredentials(AuthScope.ANY, credentials);
                // Preemptive authentication sends the credentials with the first request instead
                // of waiting for a 401 challenge.
                request.getConnection().getHttpClient().getParams().setAuthenticationPreemptive(true);
            }
        }
        return request;
    }

}
