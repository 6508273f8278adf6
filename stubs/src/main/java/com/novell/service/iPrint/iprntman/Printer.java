/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.iprntman;

import java.util.HashMap;

import javax.naming.NamingException;

import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;
import com.novell.service.iPrint.ipp.IPPAttributeGroup;
import com.novell.service.iPrint.ipp.IPPException;
import com.novell.service.iPrint.ipp.IPPService;
import com.novell.service.iPrint.ipp.IPPValue;
import com.novell.service.iPrint.shared.AttrId;
import com.novell.service.iPrint.shared.iPrintAttrSetUtil;
import com.novell.service.iPrint.shared.iPrintException;

import stubs.print.PrintServerClient;

/**
 * A printer agent of the Print Manager on host. container is given only for a printer about to
 * be created (its directory object becomes cn={printerName},{container}).
 */
public class Printer {
	protected String printerName;
	protected String printerFDN;
	protected String host;
	protected String errorString = "";
	protected IPPService ippService;
	protected IPPAttributeGroup attrGroup = new IPPAttributeGroup();
	protected iPrintAttrSetUtil defaultPAAttrSetUtil;

	public Printer(String printerName, String container, String host) throws iPrintException {
		this.printerName = printerName;
		this.printerFDN = container == null ? null : "cn=" + printerName + "," + container;
		this.host = host;
	}

	private <T> T send(String operation, Class<T> resultType, Object... args) throws iPrintException {
		return PrintServerClient.callHost(host, "Printer." + operation, resultType, "printerName", printerName, args);
	}

	/** The attributes a new printer agent starts with. */
	protected void formDefaultPAAttrSetUtil() {
		defaultPAAttrSetUtil = new iPrintAttrSetUtil();
		defaultPAAttrSetUtil.setAttributeValue(AttrId.PRINTER_NAME, printerName);
	}

	protected void fillLocnAndDesc(String location, String description) {
		if (location != null) {
			attrGroup.createAttribute((byte) 0, AttrId.LOCATION.getId()).addAttributeValue(new IPPValue(location));
		}
		if (description != null) {
			attrGroup.createAttribute((byte) 0, AttrId.DESCRIPTION.getId()).addAttributeValue(new IPPValue(description));
		}
	}

	/** The Print Manager service on host, with the credentials stored for host. */
	protected void createIPPService() throws iPrintException {
		Credential credential = CredentialStore.CREDENTIALSTORE.getCredentials(host);
		if (credential == null) {
			throw new iPrintException(10485780, "No credentials for " + host);
		}
		try {
			ippService = new IPPService("https://" + host + "/ipps", credential.getUserName(),
					credential.getPassword(), credential.getTreeName());
		} catch (IPPException ex) {
			throw new iPrintException(ex);
		}
	}

	/** "cn=P1,ou=floor1,o=corp" gives "P1.floor1.corp". */
	protected String converToTypeless(String fdn) {
		if (fdn == null) {
			return null;
		}
		StringBuilder typeless = new StringBuilder();
		for (String rdn : fdn.split(",")) {
			typeless.append(typeless.length() == 0 ? "" : ".").append(rdn.substring(rdn.indexOf('=') + 1).trim());
		}
		return typeless.toString();
	}

	protected void setPrinterAttributes(iPrintAttrSetUtil attributes) throws iPrintException {
		try {
			send("setAttributes", null, "attributes", attributes.getAttrGroup());
		} catch (NamingException ex) {
			throw new iPrintException(ex);
		}
	}

	/** Applies the named settings, e.g. "location", "driver-{platform}", "user-hold-enabled". */
	public void modify(HashMap<String, String> options) throws iPrintException {
		send("modify", null, "options", options);
	}

	/** The IPP printer state: 3 idle, 4 processing, 5 stopped. */
	public int status() throws iPrintException {
		return send("status", Integer.class);
	}

	public void start() throws iPrintException {
		send("start", null);
	}

	public void stop() throws iPrintException {
		send("stop", null);
	}

	public void pauseInput() throws iPrintException {
		send("pauseInput", null);
	}

	public void resumeInput() throws iPrintException {
		send("resumeInput", null);
	}

	public void pauseOutput() throws iPrintException {
		send("pauseOutput", null);
	}

	public void resumeOutput() throws iPrintException {
		send("resumeOutput", null);
	}

	public void purgeAllJobs() throws iPrintException {
		send("purgeAllJobs", null);
	}

	public PrinterAgentInfoExt getInfo() throws iPrintException {
		return send("getInfo", PrinterAgentInfoExt.class);
	}
}
