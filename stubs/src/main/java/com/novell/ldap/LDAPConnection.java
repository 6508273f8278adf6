/*
 * Stand-in for the maker's LDAP client library (com.novell.ldap): only the members the services call.
 * Each operation is carried out for real by the UnboundID LDAP SDK.
 */
package com.novell.ldap;

import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchScope;

public class LDAPConnection {
	public static final int SCOPE_BASE = 0;
	public static final int SCOPE_ONE = 1;
	public static final int SCOPE_SUB = 2;

	private final LDAPSocketFactory socketFactory;
	private com.unboundid.ldap.sdk.LDAPConnection connection;

	public LDAPConnection() {
		this(null);
	}

	public LDAPConnection(LDAPSocketFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	/**
	 * The factory given to the constructor; null for a plain connection.
	 */
	public LDAPSocketFactory getSocketFactory() {
		return socketFactory;
	}

	public void connect(String host, int port) throws LDAPException {
		try {
			connection = socketFactory == null ? new com.unboundid.ldap.sdk.LDAPConnection()
					: new com.unboundid.ldap.sdk.LDAPConnection(socketFactory.getSocketFactory(),
							new LDAPConnectionOptions());
			connection.connect(host, port);
		} catch (com.unboundid.ldap.sdk.LDAPException ex) {
			throw new LDAPException(ex.getMessage(), LDAPException.CONNECT_ERROR, ex);
		}
	}

	public void bind(int version, String dn, byte[] passwd) throws LDAPException {
		try {
			connection.bind(new com.unboundid.ldap.sdk.SimpleBindRequest(dn, passwd));
		} catch (com.unboundid.ldap.sdk.LDAPException ex) {
			throw new LDAPException(ex);
		}
	}

	/**
	 * A null filter matches every entry in scope; null attributes read all user attributes.
	 */
	public LDAPSearchResults search(String base, int scope, String filter, String[] attrs, boolean typesOnly)
			throws LDAPException {
		try {
			SearchResult result = connection.search(base, SearchScope.valueOf(scope),
					filter == null ? "(objectClass=*)" : filter, attrs == null ? new String[0] : attrs);
			return new LDAPSearchResults(result.getSearchEntries().iterator());
		} catch (com.unboundid.ldap.sdk.LDAPException ex) {
			throw new LDAPException(ex);
		}
	}

	public void modify(String dn, LDAPModification modification) throws LDAPException {
		try {
			connection.modify(dn, modification.toModification());
		} catch (com.unboundid.ldap.sdk.LDAPException ex) {
			throw new LDAPException(ex);
		}
	}

	public void disconnect() throws LDAPException {
		if (connection != null) {
			connection.close();
		}
	}
}
