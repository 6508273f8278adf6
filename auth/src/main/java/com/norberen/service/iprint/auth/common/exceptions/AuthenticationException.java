/*
 * Checked exception with the four usual constructors, each passing straight to Exception; catching
 * it also catches LDAPAuthenticationException.
 */
package com.norberen.service.iprint.auth.common.exceptions;

public class AuthenticationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AuthenticationException()
	{
	}

	public AuthenticationException(String msg)
	{
		super(msg);
	}

	public AuthenticationException(Throwable t)
	{
		super(t);
	}

	public AuthenticationException(String msg, Throwable t)
	{
		super(msg, t);
	}
}
