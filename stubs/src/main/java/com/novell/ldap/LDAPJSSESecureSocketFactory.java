/*
 * Stand-in for the maker's LDAP client library (com.novell.ldap): only the members the services call.
 */
package com.novell.ldap;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Connects over TLS with the given JSSE socket factory.
 */
public class LDAPJSSESecureSocketFactory implements LDAPSocketFactory {
	private final SSLSocketFactory factory;

	public LDAPJSSESecureSocketFactory(SSLSocketFactory factory) {
		this.factory = factory;
	}

	@Override
	public SocketFactory getSocketFactory() {
		return factory;
	}
}
