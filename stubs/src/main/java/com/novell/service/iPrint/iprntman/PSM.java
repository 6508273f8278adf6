/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.iprntman;

import java.util.ArrayList;
import java.util.Arrays;

import javax.naming.directory.BasicAttributes;

import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;
import com.novell.service.iPrint.infrastructure.objectStore.LDAPCertException;
import com.novell.service.iPrint.infrastructure.objectStore.LDAPObjectStore;
import com.novell.service.iPrint.infrastructure.objectStore.ObjectStoreException;
import com.novell.service.iPrint.ipp.IPPException;
import com.novell.service.iPrint.ipp.IPPService;
import com.novell.service.iPrint.ipp.IPPUri;
import com.novell.service.iPrint.shared.IPPCredential;
import com.novell.service.iPrint.shared.PrinterRedirect;
import com.novell.service.iPrint.shared.iPrintException;

import stubs.print.PrintServerClient;

/**
 * A Print Manager (PSM), named by its DN (null for the server's default one), on server. The
 * location and description are those of a Print Manager about to be created: once the server is
 * configured with it, they are written to its directory object.
 */
public class PSM {
	protected String PSMName;
	protected String server;
	protected String useDirectoryServer;
	protected String location;
	protected String description;
	protected IPPCredential ippCreds;
	protected IPPService ippService;
	protected LDAPObjectStore objectStore;

	public PSM(String psmFQDN, String server) throws iPrintException {
		this(psmFQDN, server, null, null);
	}

	public PSM(String psmFQDN, String server, String location, String description) throws iPrintException {
		this.PSMName = psmFQDN;
		this.server = server;
		this.location = location;
		this.description = description;
		Credential credential = CredentialStore.CREDENTIALSTORE.getCredentials(server);
		ippCreds = credential == null ? new IPPCredential(null, null, null)
				: new IPPCredential(credential.getUserName(), credential.getPassword(), credential.getTreeName());
		try {
			ippService = new IPPService("https://" + server + "/ipps" + (psmFQDN == null ? "" : "/" + IPPUri.encode(psmFQDN)),
					ippCreds.getLdapUserDN(), ippCreds.getUserPassword(), ippCreds.getTreeName()) {
				/** A Print Manager configured here gets the location and description it was made with. */
				@Override
				public void setConfig(String host, String directoryAddress, String database, String objectDN,
						String objectPassword, String directoryServerName, int debugLevel) throws IPPException {
					super.setConfig(host, directoryAddress, database, objectDN, objectPassword, directoryServerName, debugLevel);
					describe();
				}
			};
		} catch (IPPException ex) {
			throw new iPrintException(ex);
		}
	}

	/** Writes the location and description given (those not empty) to the Print Manager's object. */
	private void describe() throws IPPException {
		BasicAttributes attributes = new BasicAttributes(true);
		if (location != null && !location.isEmpty()) {
			attributes.put("l", location);
		}
		if (description != null && !description.isEmpty()) {
			attributes.put("description", description);
		}
		if (attributes.size() > 0) {
			try {
				objectStore = new LDAPObjectStore(server, "", ippCreds.getLdapUserDN(), ippCreds.getUserPassword());
				objectStore.modifyAttributes(PSMName, attributes);
			} catch (LDAPCertException | ObjectStoreException ex) {
				throw new IPPException("The Print Manager's object could not be written: " + ex.getMessage(), ex);
			}
		}
	}

	private <T> T send(String operation, Class<T> resultType, Object... args) throws iPrintException {
		return PrintServerClient.callHost(server, "PSM." + operation, resultType, "psm", PSMName, args);
	}

	/** True when the Print Manager is running. */
	public boolean status() throws iPrintException {
		return send("status", Boolean.class);
	}

	public void start(String directoryServer) throws iPrintException {
		send("start", null, "directoryServer", directoryServer);
	}

	public void stop(String directoryServer) throws iPrintException {
		send("stop", null, "directoryServer", directoryServer);
	}

	/** The DN of the server's default Print Manager. */
	public String getDefault() throws iPrintException {
		return send("getDefault", String.class);
	}

	public void setDefault() throws iPrintException {
		send("setDefault", null);
	}

	public PrintManagerInfo info() throws iPrintException {
		return send("info", PrintManagerInfo.class);
	}

	public ArrayList<PrinterRedirect> getRedirectedPrintersList() throws iPrintException {
		return new ArrayList<>(Arrays.asList(send("getRedirectedPrintersList", PrinterRedirect[].class)));
	}

	public void redirectPrinters(String printerName, String redirectUrl) throws iPrintException {
		send("redirectPrinters", null, "printerName", printerName, "redirectUrl", redirectUrl);
	}

	/** Reads the Print Manager's configuration (object name and password) into ippService. */
	protected void getPasswordFromConfigFile() throws iPrintException {
		try {
			ippService.getConfig(server);
		} catch (IPPException ex) {
			throw new iPrintException(ex);
		}
	}
}
