/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.ipp;

/**
 * Settings of the IPP client: the User-Agent its requests carry.
 */
public class IPPClientConfig {
	private volatile String userAgent;

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	String getUserAgent() {
		return userAgent;
	}
}
