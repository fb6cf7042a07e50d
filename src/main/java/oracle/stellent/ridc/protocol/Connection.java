/*
 * Abstract base for protocol connections: subclasses report whether they are live through
 * isConnected and can override reset to drop per-request state before reuse.
 */
package oracle.stellent.ridc.protocol;

/**
 * A connection to a content server, made and prepared by a ConnectionManager and handed out by a
 * ConnectionPool.
 */
public abstract class Connection {
    /**
     * Clears what one request left on the connection. This base holds nothing to clear.
     */
    public void reset() {
    }

    public abstract boolean isConnected();
}
