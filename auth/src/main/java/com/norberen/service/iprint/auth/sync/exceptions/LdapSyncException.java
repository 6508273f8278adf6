/*
 * Unchecked exception that pairs an LDAP connection configuration with the exception raised while
 * using it, so a handler can tell which connection failed.
 */
package com.norberen.service.iprint.auth.sync.exceptions;

import com.norberen.service.iprint.auth.sync.config.LdapConnectionConfig;

// Carries the ldap config alongside the underlying ldap exception
public class LdapSyncException extends RuntimeException
{
	private LdapConnectionConfig m_ldapConfig = null;
	private Exception m_ex = null;
	
	public LdapSyncException(LdapConnectionConfig ldapConfig, Exception namingException)
	{
		// The wrapped exception supplies both the message and the cause, so it must not be null;
		// getException returns that same object.
		super(namingException.getMessage(), namingException);
		m_ldapConfig = ldapConfig;
		m_ex = namingException;
	}
	
	public LdapConnectionConfig getLdapConfig()
	{
		return m_ldapConfig;
	}
	
	public Exception getException()
	{
		return m_ex;
	}

}
