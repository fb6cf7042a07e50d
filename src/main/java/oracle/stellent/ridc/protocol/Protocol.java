/*
 * A two-step exchange: writeRequest sends the request, then readResponse returns its answer; both
 * fail with ProtocolException.
 */
package oracle.stellent.ridc.protocol;

/**
 * Writes one service request and reads its response.
 */
public interface Protocol {
    void writeRequest() throws ProtocolException;

    ServiceResponse readResponse() throws ProtocolException;
}
