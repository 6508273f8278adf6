/*
 * Checked exception requiring a message, with optional cause; thrown when no proxy credentials
 * load.
 */
package com.norberen.service.iprint.auth.common.exceptions;

public class ConfigurationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String msg)
	{
		super(msg);
	}

	public ConfigurationException(String msg, Throwable t)
	{
		super(msg, t);
	}
}
