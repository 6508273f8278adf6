/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.ipp;

/**
 * The print server's certificate was not accepted.
 */
public class IPPCertException extends IPPException {
	private static final long serialVersionUID = 1L;

	public IPPCertException(String message, Throwable cause) {
		super(message, cause);
	}
}
