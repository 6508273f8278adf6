/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.ipp;

import stubs.print.PrintServerClient;

/**
 * A printer at ipp://host/ipp/{name}.
 */
public class IPPPrinter {
	final String uri;
	final String user;
	final String password;

	public IPPPrinter(String uri, String user, String password, String treeName) {
		this.uri = uri;
		this.user = user;
		this.password = password;
	}

	public void setObjectsAttributes(IPPAttributeGroup attributes) throws IPPException {
		PrintServerClient.callUri(uri, user, password, null, "IPPPrinter.setObjectsAttributes", null,
				"attributes", attributes);
	}
}
