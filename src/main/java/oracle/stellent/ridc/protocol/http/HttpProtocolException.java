/*
 * Carries the HTTP status and headers of a rejected response. It is built from a message only, so
 * it has no cause and isIOException gives false.
 */
package oracle.stellent.ridc.protocol.http;

import java.util.Map;

import oracle.stellent.ridc.protocol.ProtocolException;

/**
 * An HTTP response whose status is outside the valid set; it carries the status and the
 * response's headers to the caller.
 */
public class HttpProtocolException extends ProtocolException {
    private static final long serialVersionUID = 1L;

    private int m_status;
    private Map<String, String> m_headers = null;

    public HttpProtocolException(String message, int status, Map<String, String> headers) {
        super(message);
        m_status = status;
        // The headers map is kept as passed, not copied.
        m_headers = headers;
    }

    public int getStatus() {
        return m_status;
    }

    public Map<String, String> getHeaders() {
        return m_headers;
    }
}
