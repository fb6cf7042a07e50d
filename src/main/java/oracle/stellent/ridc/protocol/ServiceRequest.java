/*
 * Bundles what one request needs: the user context, the binder and a connection whose type each
 * protocol chooses through TConnection. All three are fixed at construction.
 */
package oracle.stellent.ridc.protocol;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;

/**
 * One service request: the user, the binder and the connection that carries it.
 */
public class ServiceRequest<TConnection> {
    private IdcContext m_userContext = null;
    private DataBinder m_dataBinder = null;
    private TConnection m_connection = null;

    public ServiceRequest(IdcContext userContext, DataBinder dataBinder, TConnection connection) {
        m_userContext = userContext;
        m_dataBinder = dataBinder;
        m_connection = connection;
    }

    public IdcContext getUserContext() {
        return m_userContext;
    }

    public DataBinder getDataBinder() {
        return m_dataBinder;
    }

    public TConnection getConnection() {
        return m_connection;
    }

    /**
     * @return the binder's IdcService
     */
    public String getService() {
        // Read from the binder at each call, so a later putLocal of IdcService shows here; with
        // DataBinderImpl an unset service gives null.
        return m_dataBinder.getLocal("IdcService");
    }
}
