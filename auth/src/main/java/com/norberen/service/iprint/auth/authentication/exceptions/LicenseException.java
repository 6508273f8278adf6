package com.norberen.service.iprint.auth.authentication.exceptions;

/**
 * The user is not entitled to the iPrint service (the licence check failed).
 */
public class LicenseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicenseException(String msg)
	{
		super(msg);
	}

	public LicenseException(String msg, Throwable t)
	{
		super(msg, t);
	}
}
