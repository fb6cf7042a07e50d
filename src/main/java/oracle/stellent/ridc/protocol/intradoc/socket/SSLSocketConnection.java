/*
 * Opens the client's socket over TLS. createSocket builds a TLS SSLContext from key managers and
 * trust managers made from the config's keystore and trust settings, then connects to the config's
 * host and port. A missing keystore file or trust file leaves that side to the JDK's defaults,
 * since SSLContext.init accepts null for either. Security failures come out as ProtocolException,
 * while I/O failures, such as an unreadable keystore file, pass through as IOException.
 */
package oracle.stellent.ridc.protocol.intradoc.socket;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.intradoc.IntradocClientConfig;

/**
 * A socket connection over TLS, with the keystore and trust settings of IntradocClientConfig.
 */
public class SSLSocketConnection extends SocketConnection {
    public SSLSocketConnection(IntradocClientConfig config) {
        super(config);
    }

    @Override
    protected Socket createSocket() throws ProtocolException, IOException {
        IntradocClientConfig config = getConfig();
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // A new context is built for each socket, so the keystore and trust files are read
            // again on every connect. The null SecureRandom leaves the choice of random source to
            // the JDK.
            context.init(createKeyManagers(config), createTrustManagers(config), null);
            // The socket is connected to host and port as it is created; the TLS handshake runs at
            // the latest on its first read or write.
            return context.getSocketFactory().createSocket(config.getHostname(), config.getPort());
        } catch (GeneralSecurityException exp) {
            throw new ProtocolException("Unable to set up TLS", exp);
        }
    }

    /**
     * @return the key managers of the keystore file, over the alias's key alone when an alias is
     *         set; null (the JDK's default) without a keystore file
     */
    protected KeyManager[] createKeyManagers(IntradocClientConfig config) throws GeneralSecurityException, IOException {
        if (config.getKeystoreFile() == null) {
            return null;
        }
        KeyStore keyStore = loadKeyStore(config.getKeystoreFile(), config.getKeystorePassword());
        // Without an alias, the keystore's own password also unlocks its keys for the factory
        // below.
        char[] password = toChars(config.getKeystorePassword());
        String alias = config.getKeystoreAlias();
        if (alias != null) {
            password = toChars(config.getKeystoreAliasPassword());
            // A new store, loaded with null so that it starts empty, receives only the alias's key
            // and chain. The key manager can then present no other key from the file.
            KeyStore aliasStore = KeyStore.getInstance(KeyStore.getDefaultType());
            aliasStore.load(null, null);
            Certificate[] chain = keyStore.getCertificateChain(alias);
            // The key is read and stored under the alias password. That is why password was
            // switched above: factory.init must be given the same one.
            aliasStore.setKeyEntry(alias, keyStore.getKey(alias, password), password, chain);
            keyStore = aliasStore;
        }
        // One algorithm setting serves both the key and the trust factory; when it is unset, each
        // factory falls back to its own default algorithm.
        String algorithm = config.getAlgorithm() != null ? config.getAlgorithm() : KeyManagerFactory.getDefaultAlgorithm();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm);
        factory.init(keyStore, password);
        return factory.getKeyManagers();
    }

    /**
     * @return the trust managers of the trust manager file; null (the JDK's default) without one
     */
    protected TrustManager[] createTrustManagers(IntradocClientConfig config) throws GeneralSecurityException, IOException {
        if (config.getTrustManagerFile() == null) {
            return null;
        }
        String algorithm = config.getAlgorithm() != null ? config.getAlgorithm() : TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);
        factory.init(loadKeyStore(config.getTrustManagerFile(), config.getTrustManagerPassword()));
        return factory.getTrustManagers();
    }

    private KeyStore loadKeyStore(String file, String password) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // The stream is closed in finally, so a file that fails to load is closed too.
        InputStream in = new FileInputStream(file);
        try {
            keyStore.load(in, toChars(password));
        } finally {
            in.close();
        }
        return keyStore;
    }

    private char[] toChars(String password) {
        // A null password stays null rather than becoming an empty array, and KeyStore.load then
        // reads the store without checking its integrity.
        return password != null ? password.toCharArray() : null;
    }
}
