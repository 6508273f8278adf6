/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.infrastructure.credStore;

/**
 * The user and password to use with one server (and its directory tree).
 */
public class Credential {
	private final String serverName;
	private final String userName;
	private final String password;
	private final String treeName;

	public Credential(String serverName, String userName, String password, String treeName) {
		this.serverName = serverName;
		this.userName = userName;
		this.password = password;
		this.treeName = treeName;
	}

	public String getServerName() {
		return serverName;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getTreeName() {
		return treeName;
	}
}
