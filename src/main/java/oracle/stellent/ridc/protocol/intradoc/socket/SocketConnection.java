/*
 * Wraps a TCP socket as a protocol Connection. connect opens the socket and applies the configured
 * read timeout, streams are handed out only while it is open, and close resets the base state and
 * drops the socket. Subclasses change how the socket opens by overriding createSocket.
 */
package oracle.stellent.ridc.protocol.intradoc.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import oracle.stellent.ridc.protocol.Connection;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.intradoc.IntradocClientConfig;

public class SocketConnection extends Connection {
    private IntradocClientConfig m_config = null;
    private Socket m_socket = null;

    public SocketConnection(IntradocClientConfig config) {
        super();
        m_config = config;
    }

    public IntradocClientConfig getConfig() {
        return m_config;
    }

    public void connect() throws ProtocolException {
        try {
            m_socket = createSocket();
            // With a timeout of zero, reads block indefinitely; a failure here surfaces as
            // ProtocolException.
            m_socket.setSoTimeout(getConfig().getSocketTimeout());
        } catch (IOException exp) {
            throw new ProtocolException(exp);
        }
    }

    public void close() {
        super.reset();
        try {
            if (null != m_socket)
                m_socket.close();
        } catch (Exception exp) {
            // failures while closing are ignored
        } finally {
            // Nulling in finally leaves isConnected false even if close threw, so connect can open
            // a fresh socket.
            m_socket = null;
        }
    }

    public InputStream getInputStream() throws IOException {
        if (!isConnected()) {
            // Callers get null, not an exception, when disconnected.
            return null;
        }
        return m_socket.getInputStream();
    }
    
    public OutputStream getOutputStream() throws IOException {
        if (!isConnected()) {
            return null;
        }
        return m_socket.getOutputStream();
    }
    
    @Override
    public boolean isConnected() {
        // A closed socket still reports isConnected true, hence the isClosed check.
        return m_socket != null && m_socket.isConnected() && !m_socket.isClosed();
    }
    
    public Socket getSocket() {
        return m_socket;
    }
    
    protected Socket createSocket() throws ProtocolException, IOException {
        return new Socket(getConfig().getHostname(), getConfig().getPort());
    }
}
