/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.shared;

/**
 * The directory user (as a DN) and password IPP requests are made with.
 */
public class IPPCredential {
	private final String ldapUserDN;
	private final String userPassword;
	private final String treeName;

	public IPPCredential(String ldapUserDN, String userPassword, String treeName) {
		this.ldapUserDN = ldapUserDN;
		this.userPassword = userPassword;
		this.treeName = treeName;
	}

	public String getLdapUserDN() {
		return ldapUserDN;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public String getTreeName() {
		return treeName;
	}
}
