/*
 * Stand-in for the maker's LDAP client library (com.novell.ldap), which is not used here: only the
 * members the services call. Operations are carried out by the UnboundID LDAP SDK.
 */
package com.novell.ldap;

/**
 * An LDAP failure with its standard result code (RFC 4511; client-side codes as in RFC 3494).
 */
public class LDAPException extends Exception {
	private static final long serialVersionUID = 1L;

	public static final int CONFIDENTIALITY_REQUIRED = 13;
	public static final int ATTRIBUTE_OR_VALUE_EXISTS = 20;
	public static final int CONNECT_ERROR = 91;

	private final int resultCode;

	public LDAPException(String message, int resultCode, Throwable cause) {
		super(message, cause);
		this.resultCode = resultCode;
	}

	LDAPException(com.unboundid.ldap.sdk.LDAPException ex) {
		this(ex.getMessage(), ex.getResultCode().intValue(), ex);
	}

	public int getResultCode() {
		return resultCode;
	}
}
