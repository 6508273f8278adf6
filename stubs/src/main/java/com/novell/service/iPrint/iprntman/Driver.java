/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.iprntman;

import com.novell.service.iPrint.shared.PrinterDriverInfo;
import com.novell.service.iPrint.shared.iPrintException;

import stubs.print.PrintServerClient;

/**
 * The drivers of one Driver Store repository on server ("all" for every repository).
 */
public class Driver {
	private final String server;
	private final String repositoryName;

	public Driver(String server, String repositoryName) throws iPrintException {
		this.server = server;
		this.repositoryName = repositoryName;
	}

	private <T> T send(String operation, Class<T> resultType, Object... args) throws iPrintException {
		return PrintServerClient.callHost(server, "Driver." + operation, resultType, "repository", repositoryName, args);
	}

	public PrinterDriverInfo[] list() throws iPrintException {
		return send("list", PrinterDriverInfo[].class);
	}

	public void deleteDriverResource(String resourceUri) throws iPrintException {
		send("deleteDriverResource", null, "resourceUri", resourceUri);
	}

	/** Deletes a Mac driver package and the association of the given PPD resources with it. */
	public void deleteMacPde(String pdeName, String[] ppdResourceUris) throws iPrintException {
		send("deleteMacPde", null, "pdeName", pdeName, "ppdResourceUris", ppdResourceUris);
	}
}
