/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.shared;

import com.novell.service.iPrint.ipp.IPPException;

/**
 * An SDK failure with its library error code (0 when none is known). Wrapping an iPrintException
 * or an IPPException keeps its code.
 */
public class iPrintException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int libError;

	public iPrintException(int libError) {
		this(libError, "Print server error " + libError);
	}

	public iPrintException(String message) {
		this(0, message);
	}

	public iPrintException(int libError, String message) {
		super(message);
		this.libError = libError;
	}

	public iPrintException(Exception cause) {
		this(codeOf(cause), cause);
	}

	public iPrintException(int libError, Exception cause) {
		super(cause.getMessage(), cause);
		this.libError = libError;
	}

	public int getLibError() {
		return libError;
	}

	private static int codeOf(Exception cause) {
		if (cause instanceof iPrintException) {
			return ((iPrintException) cause).getLibError();
		}
		return cause instanceof IPPException ? ((IPPException) cause).getErrorCode() : 0;
	}
}
