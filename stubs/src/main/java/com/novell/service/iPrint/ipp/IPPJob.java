/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.ipp;

import stubs.print.PrintServerClient;

/**
 * One job of a printer.
 */
public class IPPJob {
	private final int jobId;
	private final IPPPrinter printer;

	public IPPJob(int jobId, IPPPrinter printer) {
		this.jobId = jobId;
		this.printer = printer;
	}

	/** Moves the job to the head of the printer's queue. */
	public void promoteJob() throws IPPException {
		PrintServerClient.callUri(printer.uri, printer.user, printer.password, null, "IPPJob.promoteJob", null,
				"jobId", jobId);
	}
}
