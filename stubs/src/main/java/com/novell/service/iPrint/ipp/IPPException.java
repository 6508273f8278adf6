/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.ipp;

/**
 * A request the print server refused (with its error code) or could not be sent (with the cause).
 */
public class IPPException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public IPPException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public IPPException(String message, Throwable cause) {
		super(message, cause);
		this.errorCode = 0;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
