/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.shared;

/**
 * A printer agent of a Print Manager that is redirected to another URL, with the times (seconds)
 * it was last accessed and deleted (0 when it was not).
 */
public class PrinterRedirect {
	private String printerName;
	private String url;
	private int timeAccessed;
	private int timeDeleted;

	private PrinterRedirect() {
	}

	public String getPrinterName() {
		return printerName;
	}

	public String getUrl() {
		return url;
	}

	public int getTimeAccessed() {
		return timeAccessed;
	}

	public int getTimeDeleted() {
		return timeDeleted;
	}
}
