/*
 * Wraps only a cause; catching AuthenticationException catches this too.
 */
package com.norberen.service.iprint.auth.common.exceptions;

public class LDAPAuthenticationException extends AuthenticationException
{
	private static final long serialVersionUID = 1L;

	public LDAPAuthenticationException(Throwable t)
	{
		super(t);
	}
}
