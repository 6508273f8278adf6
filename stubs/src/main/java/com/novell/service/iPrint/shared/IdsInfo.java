/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.shared;

/**
 * A Driver Store as its server reports it.
 */
public class IdsInfo {
	private String idsFDN;
	private String idsStatus;
	private String idsAddress;
	private String idsEdirTree;
	private String[] repositoryNamesSupported;

	private IdsInfo() {
	}

	public String getIdsFDN() {
		return idsFDN;
	}

	public String getIdsStatus() {
		return idsStatus;
	}

	public String getIdsAddress() {
		return idsAddress;
	}

	public String getIdsEdirTree() {
		return idsEdirTree;
	}

	public String[] getRepositoryNamesSupported() {
		return repositoryNamesSupported;
	}
}
