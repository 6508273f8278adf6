/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.iprntman;

import java.util.ResourceBundle;

import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;
import com.novell.service.iPrint.ipp.IPPException;
import com.novell.service.iPrint.ipp.IPPService;
import com.novell.service.iPrint.ipp.IPPUri;
import com.novell.service.iPrint.shared.iPrintException;

/**
 * The printer pools of the Print Manager running on a server. Messages come from the
 * application's MessageBundle.
 */
public class Pool {
	protected static final ResourceBundle resourceBundle = ResourceBundle.getBundle("MessageBundle");

	protected String hostAddress;
	protected IPPService ippService;
	/** The running Print Manager, typeless ("print_manager.iPrintAppliance"). */
	protected String runningTypelessPsmDN;

	public Pool(String hostAddress) throws iPrintException {
		this.hostAddress = hostAddress;
	}

	public Pool(IPPService ippService) throws iPrintException {
		this.ippService = ippService;
		try {
			this.runningTypelessPsmDN = ippService.query();
		} catch (IPPException ex) {
			throw new iPrintException(ex);
		}
	}

	/** Finds the Print Manager running on the host and its service. */
	protected void createIPPService() throws iPrintException {
		if (ippService != null) {
			return;
		}
		Credential credential = CredentialStore.CREDENTIALSTORE.getCredentials(hostAddress);
		if (credential == null) {
			throw new iPrintException(10485780, "No credentials for " + hostAddress);
		}
		try {
			IPPService server = new IPPService("https://" + hostAddress + "/ipps", credential.getUserName(),
					credential.getPassword(), credential.getTreeName());
			runningTypelessPsmDN = server.query();
			if (runningTypelessPsmDN == null) {
				throw new iPrintException(12582912, "No Print Manager is running on " + hostAddress);
			}
			ippService = new IPPService("https://" + hostAddress + "/ipps/" + IPPUri.encode(runningTypelessPsmDN),
					credential.getUserName(), credential.getPassword(), credential.getTreeName());
		} catch (IPPException ex) {
			throw new iPrintException(ex);
		}
	}
}
