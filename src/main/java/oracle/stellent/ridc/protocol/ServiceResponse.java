/*
 * Wraps one response's headers and body. The body sits in a CloseNotifyInputStream, so closing it
 * runs the method set with setCloseMethod, whether the close comes straight on the stream, through
 * close or through getResponseAsBinder. That method runs once however often close is called. A
 * binder response is read with getResponseAsBinder; a stream response is read from
 * getResponseStream and then closed.
 */
package oracle.stellent.ridc.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.common.io.CloseNotifyInputStream;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;

/**
 * The response to a service request: a binder, or a stream such as a file's bytes. It holds its
 * connection until it is closed, so callers close every response.
 */
public class ServiceResponse {
    public enum ResponseType {
        BINDER, STREAM
    }

    private DataFactory m_dataFactory = null;
    private String m_encoding = null;
    private Map<String, String> m_headers = null;
    private CloseNotifyInputStream m_inputStream = null;
    private ResponseType m_responseType = null;

    public ServiceResponse(DataFactory dataFactory, String encoding, Map<String, String> headers,
                           InputStream inputStream, ResponseType responseType) {
        m_dataFactory = dataFactory;
        m_encoding = encoding;
        m_headers = headers;
        // Wrapped here so that a close method can be attached after the response is built.
        m_inputStream = new CloseNotifyInputStream(inputStream);
        m_responseType = responseType;
    }

    /**
     * @param closeMethod run once when the response is closed
     */
    public void setCloseMethod(CloseNotifyInputStream.CloseMethod closeMethod) {
        m_inputStream.setCloseMethod(closeMethod);
    }

    public ResponseType getResponseType() {
        return m_responseType;
    }

    /**
     * @return the response's headers; a file download's size is under Content-Length and idc-file
     */
    public Map<String, String> getHeaders() {
        return m_headers;
    }

    /**
     * @return the response body; closing it closes the response
     */
    public InputStream getResponseStream() {
        return m_inputStream;
    }

    /**
     * Reads the body as HDA, then closes the response.
     */
    public DataBinder getResponseAsBinder() throws IdcClientException {
        try {
            // The finally closes the response whether parsing succeeds or fails, so the body can
            // be read as a binder only once.
            return new HdaBinderSerializer(m_encoding, m_dataFactory).parseBinder(m_inputStream);
        }
        catch (IOException exp) {
            // The IOException becomes the cause, so isIOException is true for this exception.
            throw new ProtocolException(exp);
        }
        finally {
            close();
        }
    }

    /**
     * Closes the body and hands the connection back to its pool.
     */
    public void close() {
        try {
            // An IOException on close is swallowed, so close never throws; the close method has
            // still run in CloseNotifyInputStream's finally.
            m_inputStream.close();
        }
        catch (IOException ignored) {
            // the connection has been handed back or dropped either way
        }
    }
}
