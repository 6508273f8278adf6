/*
 * Stand-in for the maker's LDAP client library (com.novell.ldap): only the members the services call.
 */
package com.novell.ldap;

import javax.net.SocketFactory;

/**
 * Makes the sockets an LDAPConnection talks over.
 */
public interface LDAPSocketFactory {
	SocketFactory getSocketFactory();
}
