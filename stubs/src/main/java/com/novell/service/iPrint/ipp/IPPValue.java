/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.ipp;

/**
 * One value of an IPP attribute: a String or an Integer.
 */
public class IPPValue {
	public Object value;

	private IPPValue() {
	}

	public IPPValue(Object value) {
		this.value = value;
	}
}
