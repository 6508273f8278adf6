/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.iprntman;

import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;
import com.novell.service.iPrint.infrastructure.objectStore.LDAPObjectStore;
import com.novell.service.iPrint.ipp.IPPException;
import com.novell.service.iPrint.ipp.IPPService;
import com.novell.service.iPrint.shared.IPPCredential;
import com.novell.service.iPrint.shared.IdsInfo;
import com.novell.service.iPrint.shared.iPrintException;

import stubs.print.PrintServerClient;

/**
 * The Driver Store (IDS) service on idsAddress; driverStoreFDN names its directory object (null for
 * the one the server runs).
 */
public class Ids {
	protected String driverStoreFDN;
	protected String idsAddress;
	protected IPPCredential cred;
	protected IPPService ippIDS;
	protected LDAPObjectStore ldapObjStore;

	public Ids(String driverStoreFDN, String idsAddress) throws iPrintException {
		this.driverStoreFDN = driverStoreFDN;
		this.idsAddress = idsAddress;
		Credential credential = CredentialStore.CREDENTIALSTORE.getCredentials(idsAddress);
		cred = credential == null ? new IPPCredential(null, null, null)
				: new IPPCredential(credential.getUserName(), credential.getPassword(), credential.getTreeName());
	}

	private <T> T send(String operation, Class<T> resultType) throws iPrintException {
		return PrintServerClient.callHost(idsAddress, "Ids." + operation, resultType, "ids", driverStoreFDN);
	}

	protected void createIPPIDS() throws iPrintException {
		try {
			ippIDS = new IPPService("ipp://" + idsAddress + "/ids", cred.getLdapUserDN(), cred.getUserPassword(),
					cred.getTreeName());
		} catch (IPPException ex) {
			throw new iPrintException(ex);
		}
	}

	public void start() throws iPrintException {
		send("start", null);
	}

	public void stop() throws iPrintException {
		send("stop", null);
	}

	/** "ok" while the Driver Store runs. */
	public String status() throws iPrintException {
		return send("status", String.class);
	}

	public IdsInfo[] list() throws iPrintException {
		return send("list", IdsInfo[].class);
	}

	public IdsInfo info() throws iPrintException {
		return send("info", IdsInfo.class);
	}
}
