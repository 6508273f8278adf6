/*
 * Builds TLS sockets that accept server certificates according to CustomSslTrustManager and allow
 * only the protocols in GlobalSettings.TLS_PROTOCOLS_ENABLED. The constructor creates an
 * SSLContext for GlobalSettings.TLS_VERSION and keeps that context's socket factory. Every
 * createSocket overload hands the work to that factory, then passes the new socket through
 * enableTLSOnSocket. getDefault returns one shared instance held in an AtomicReference.
 */
package com.norberen.service.iprint.common.ssl;

import com.norberen.service.iprint.common.GlobalSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomLdapSslSocketFactory extends SSLSocketFactory {
    protected static Logger logger = LoggerFactory.getLogger(CustomLdapSslSocketFactory.class);
    /**
     * Holds the shared instance; it stays null until the first getDefault call.
     */
    private static final AtomicReference<CustomLdapSslSocketFactory> defaultFactory = new AtomicReference<CustomLdapSslSocketFactory>();
    /**
     * Delegate built from the SSLContext; all socket and cipher-suite calls go to it.
     */
    private SSLSocketFactory m_factory;

    public CustomLdapSslSocketFactory() {
        try {
            SSLContext sslcontext = null;
            if (null == sslcontext) {
                sslcontext = SSLContext.getInstance(GlobalSettings.TLS_VERSION);
                // The one trust manager decides which server certificates the handshakes accept.
                sslcontext.init(null, new TrustManager[] { new CustomSslTrustManager() }, new SecureRandom());
            }
            m_factory = sslcontext.getSocketFactory();
        } catch (Exception ex) {
            logger.error("::CustomLdapSslSocketFactory( Constructor Exception )", ex);
        }
    }

    public static SSLSocketFactory getDefault() {
        CustomLdapSslSocketFactory value = defaultFactory.get();
        if (value == null) {
            // compareAndSet stores the new instance only if no other thread stored one first, and
            // the get that follows returns whichever is stored, so concurrent first callers all
            // share one instance.
            defaultFactory.compareAndSet(null, new CustomLdapSslSocketFactory());
            return defaultFactory.get();
        }
        return value;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTLSOnSocket(this.m_factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
        return enableTLSOnSocket(this.m_factory.createSocket(host, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return enableTLSOnSocket(this.m_factory.createSocket(address, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(this.m_factory.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; with autoClose true, closing the TLS socket
        // also closes the underlying one.
        return enableTLSOnSocket(this.m_factory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTLSOnSocket(this.m_factory.createSocket());
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return m_factory.getSupportedCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return m_factory.getSupportedCipherSuites();
    }

    private Socket enableTLSOnSocket(Socket socket) {
        // Only SSLSockets get their enabled protocols narrowed; null and plain sockets come back
        // unchanged.
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(GlobalSettings.TLS_PROTOCOLS_ENABLED);
        }
        return socket;
    }
}
