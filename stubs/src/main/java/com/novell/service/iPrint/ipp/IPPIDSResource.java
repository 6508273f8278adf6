/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.ipp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import stubs.print.PrintServerClient;

/**
 * A resource (a driver, a driver package) in a Driver Store repository, or the repository itself.
 */
public class IPPIDSResource {
	private final String uri;
	private final String user;
	private final String password;

	public IPPIDSResource(String uri, String user, String password, String treeName) {
		this.uri = uri;
		this.user = user;
		this.password = password;
	}

	/**
	 * Adds the resource name, with the data read from data, to the repository at uri.
	 */
	public IPPIDSResource(String uri, String user, String password, String treeName, String resourceName,
			InputStream data, String compression, String resourceType, String fileName) throws IPPException, IOException {
		this(uri, user, password, treeName);
		PrintServerClient.callUri(uri, user, password, null, "IPPIDSResource.addResource", null,
				"resourceName", resourceName, "data", data.readAllBytes(), "compression", compression,
				"resourceType", resourceType, "fileName", fileName);
	}

	public void associatePPDtoPDE(String repositoryUri, String ppd, String pde) throws IPPException {
		PrintServerClient.callUri(repositoryUri, user, password, null, "IPPIDSResource.associatePPDtoPDE", null,
				"ppd", ppd, "pde", pde);
	}

	/** The resource's data. */
	public InputStream getResourceData() throws IPPException {
		return new ByteArrayInputStream(PrintServerClient.callUri(uri, user, password, null,
				"IPPIDSResource.getResourceData", byte[].class));
	}
}
