/*
 * Checked exception with only a message, or none; no constructor takes a cause.
 */
package com.norberen.service.iprint.auth.common.exceptions;

public class AuthorizationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AuthorizationException()
	{
	}

	public AuthorizationException(String msg)
	{
		super(msg);
	}
}
