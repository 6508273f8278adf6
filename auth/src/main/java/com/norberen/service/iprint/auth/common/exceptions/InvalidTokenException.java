/*
 * Checked exception built from either a message or a cause, never both.
 */
package com.norberen.service.iprint.auth.common.exceptions;

public class InvalidTokenException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidTokenException(String msg)
	{
		super(msg);
	}

	public InvalidTokenException(Throwable t)
	{
		super(t);
	}
}
