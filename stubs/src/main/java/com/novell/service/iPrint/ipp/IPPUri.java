/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.ipp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class IPPUri {
	private IPPUri() {
	}

	/**
	 * Percent-encodes a name for use as one path segment of an IPP URI (a space becomes %20).
	 */
	public static String encode(String name) throws IPPException {
		if (name == null) {
			throw new IPPException(1024, "No name to encode");
		}
		return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
