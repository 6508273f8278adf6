/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.ipp;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.print.PrintServerClient;

/**
 * One repository of a Driver Store, e.g. https://host/ids/driver_mac-os-x_noarch_en.
 */
public class IPPIDSRepository {
	private final String uri;
	private final String user;
	private final String password;

	public IPPIDSRepository(String uri, String user, String password, String treeName) {
		this.uri = uri;
		this.user = user;
		this.password = password;
	}

	/** The repository's resources, each an attribute group with the attributes asked for. */
	public ArrayList<IPPAttributeGroup> listResources(String[] attributeIds) throws IPPException {
		return new ArrayList<>(Arrays.asList(PrintServerClient.callUri(uri, user, password, null,
				"IPPIDSRepository.listResources", IPPAttributeGroup[].class, "attributeIds", attributeIds)));
	}
}
