/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.iprntman;

import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;
import com.novell.service.iPrint.ipp.IPPException;
import com.novell.service.iPrint.ipp.IPPJob;
import com.novell.service.iPrint.ipp.IPPPrinter;
import com.novell.service.iPrint.ipp.IPPUri;
import com.novell.service.iPrint.shared.JobInfo;
import com.novell.service.iPrint.shared.iPrintException;

import stubs.print.PrintServerClient;

/**
 * The jobs of one printer on host.
 */
public class Job {
	protected String printerName;
	protected String host;
	protected IPPPrinter ippPrinter;
	protected IPPJob ippJob;

	public Job(String printerName, String host, String ldapUser) throws iPrintException {
		this.printerName = printerName;
		this.host = host;
		Credential credential = CredentialStore.CREDENTIALSTORE.getCredentials(host);
		try {
			ippPrinter = new IPPPrinter("ipp://" + host + "/ipp/" + IPPUri.encode(printerName),
					credential == null ? null : credential.getUserName(),
					credential == null ? null : credential.getPassword(),
					credential == null ? null : credential.getTreeName());
		} catch (IPPException ex) {
			throw new iPrintException(ex);
		}
	}

	private <T> T send(String operation, Class<T> resultType, Object... args) throws iPrintException {
		return PrintServerClient.callHost(host, "Job." + operation, resultType, "printerName", printerName, args);
	}

	/** The jobs not yet completed. */
	public JobInfo[] list() throws iPrintException {
		return list(false);
	}

	/** With completed set, the completed jobs the printer still keeps. */
	public JobInfo[] list(boolean completed) throws iPrintException {
		return send("list", JobInfo[].class, "completed", completed);
	}

	public JobInfo info(int jobId) throws iPrintException {
		return send("info", JobInfo.class, "jobId", jobId);
	}

	/** The IPP job state, or null when there is no such job. */
	public Integer status(int jobId) throws iPrintException {
		return send("status", Integer.class, "jobId", jobId);
	}

	public void pause(int jobId) throws iPrintException {
		send("pause", null, "jobId", jobId);
	}

	public void resume(int jobId) throws iPrintException {
		send("resume", null, "jobId", jobId);
	}

	public void delete(int jobId) throws iPrintException {
		send("delete", null, "jobId", jobId);
	}
}
