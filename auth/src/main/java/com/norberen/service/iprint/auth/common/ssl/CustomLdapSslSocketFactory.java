/*
 * Creates SSL sockets whose trust decisions come from CustomSslTrustManager and whose protocols
 * are limited to TLS 1.2 and 1.3. The constructor builds one SSLContext and keeps its factory in
 * m_factory. Every createSocket overload delegates to that factory, then passes the result through
 * enableTLSOnSocket. getDefault shares a single instance.
 */
package com.norberen.service.iprint.auth.common.ssl;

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

@SuppressWarnings("rawtypes")
public class CustomLdapSslSocketFactory extends SSLSocketFactory {
	protected static Logger logger = LoggerFactory.getLogger(CustomLdapSslSocketFactory.class);
	/**
	 * Holds the shared instance; compareAndSet in getDefault keeps exactly one even when threads
	 * race, and a losing thread's extra factory is dropped.
	 */
	private static final AtomicReference defaultFactory = new AtomicReference();
	private static final String TLS_VERSION = "TLSv1.3";
	/**
	 * Set on each returned socket; a peer offering neither version fails the handshake.
	 */
	private static final String[] TLS_PROTOCOLS_ENABLED = new String[] {"TLSv1.2", TLS_VERSION};

	private SSLSocketFactory m_factory;

	//CHECKSTYLE OFF: LineLength
	public CustomLdapSslSocketFactory() {
		super();
		try {
			SSLContext sslcontext = null;
			if(null == sslcontext) {
				sslcontext = SSLContext.getInstance(TLS_VERSION);
				sslcontext.init(null, new TrustManager[] { new CustomSslTrustManager() }, new SecureRandom());
			}
			m_factory = sslcontext.getSocketFactory();
		} catch(Exception ex) {
			logger.error("::CustomLdapSslSocketFactory( Constructor Exception )", ex);
		}
	}

	public static SSLSocketFactory getDefault() {
		CustomLdapSslSocketFactory value = (CustomLdapSslSocketFactory)defaultFactory.get();
		if(value == null) {
			// Only the first set on null wins; rereading returns that winner to every caller.
			defaultFactory.compareAndSet(null, new CustomLdapSslSocketFactory());
			return (SSLSocketFactory)defaultFactory.get();
		} else {
			return value;
		}
	}

	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return enableTLSOnSocket(m_factory.createSocket(host, port));
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
		return enableTLSOnSocket(m_factory.createSocket(host, port, localAddress, localPort));
	}

	public Socket createSocket(InetAddress address, int port) throws IOException {
		return enableTLSOnSocket(m_factory.createSocket(address, port));
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTLSOnSocket(m_factory.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Layers TLS over an existing connected socket; autoClose decides whether closing the TLS
	 * socket closes the one beneath.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return enableTLSOnSocket(m_factory.createSocket(socket, host, port, autoClose));
	}

	public Socket createSocket() throws IOException {
		return enableTLSOnSocket(m_factory.createSocket());
	}

	/**
	 * Reports every supported suite as a default too, so both methods return the same list.
	 */
	public String[] getDefaultCipherSuites() {
		return m_factory.getSupportedCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return m_factory.getSupportedCipherSuites();
	}
	//CHECKSTYLE ON: LineLength

	private Socket enableTLSOnSocket(Socket socket) {
		// Non-SSL sockets and null pass through unchanged. Protocols set here, before any
		// handshake, bound what gets negotiated.
		if (socket != null && (socket instanceof SSLSocket)) {
			((SSLSocket)socket).setEnabledProtocols(TLS_PROTOCOLS_ENABLED);
		}
		return socket;
	}
}
