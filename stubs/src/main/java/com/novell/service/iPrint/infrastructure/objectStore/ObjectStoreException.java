/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.infrastructure.objectStore;

/**
 * A directory operation failed; the cause is the javax.naming exception for its LDAP result.
 */
public class ObjectStoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public ObjectStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
