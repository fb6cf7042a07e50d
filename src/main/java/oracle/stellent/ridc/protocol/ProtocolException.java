/*
 * An IdcClientException for transport failures, with isIOException so that callers can tell I/O
 * failures from other causes.
 */
package oracle.stellent.ridc.protocol;

import java.io.IOException;

import oracle.stellent.ridc.IdcClientException;

/**
 * A failure to connect, or to write a request or read its response.
 */
public class ProtocolException extends IdcClientException {
    private static final long serialVersionUID = 1L;

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProtocolException(Throwable cause) {
        super(cause);
    }

    /**
     * @return true when the cause is an IOException
     */
    public boolean isIOException() {
        // False for the message-only constructor, whose cause is null, and for a cause of any
        // other type.
        return getCause() instanceof IOException;
    }
}
