/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.infrastructure.credStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide credentials by server name; the SDK's objects use the ones stored for the
 * server they talk to.
 */
public class CredentialStore {
	public static final CredentialStore CREDENTIALSTORE = new CredentialStore();

	private final Map<String, Credential> credentials = new ConcurrentHashMap<>();

	private CredentialStore() {
	}

	public void storeCredentials(Credential credential) {
		storeCredentials(credential.getServerName(), credential);
	}

	public void storeCredentials(String serverName, Credential credential) {
		credentials.put(serverName, credential);
	}

	public Credential getCredentials(String serverName) {
		return serverName == null ? null : credentials.get(serverName);
	}
}
