/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.ipp;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import stubs.print.PrintServerClient;

/**
 * A print service (a Print Manager at https://host/ipps/{name}, the server itself at
 * https://host/ipps, or a Driver Store at ipp://host/ids). The values that getConfig, getDefault
 * and query read are kept for the getters.
 */
public class IPPService {
	private final String uri;
	private final String user;
	private final String password;
	private final IPPClientConfig clientConfig;
	private final Map<String, String> config = new HashMap<>();

	public IPPService(String uri, String user, String password, String treeName) throws IPPException {
		this(uri, user, password, treeName, null);
	}

	/** Refuses a uri that names no host. */
	public IPPService(String uri, String user, String password, String treeName, IPPClientConfig clientConfig)
			throws IPPException {
		try {
			if (URI.create(uri).getHost() == null) {
				throw new IPPException(1024, "No host in " + uri);
			}
		} catch (IllegalArgumentException ex) {
			throw new IPPException("Invalid service URI " + uri, ex);
		}
		this.uri = uri;
		this.user = user;
		this.password = password;
		this.clientConfig = clientConfig;
	}

	private <T> T send(String operation, Class<T> resultType, Object... args) throws IPPException {
		return PrintServerClient.callUri(uri, user, password, clientConfig == null ? null : clientConfig.getUserAgent(),
				"IPPService." + operation, resultType, args);
	}

	@SuppressWarnings("unchecked")
	private void keep(String operation, Object... args) throws IPPException {
		config.putAll(send(operation, Map.class, args));
	}

	private ArrayList<IPPAttributeGroup> groups(String operation, Object... args) throws IPPException {
		return new ArrayList<>(Arrays.asList(send(operation, IPPAttributeGroup[].class, args)));
	}

	/** The typeless DN of the Print Manager running on the server, or null. */
	public String query() throws IPPException {
		return send("query", String.class);
	}

	public void getDefault() throws IPPException {
		keep("getDefault");
	}

	public String getDSObjName() {
		return config.get("dsObjName");
	}

	public void getConfig(String address) throws IPPException {
		keep("getConfig", "address", address);
	}

	public String getObjectName() {
		return config.get("objectName");
	}

	public String getObjectPassword() {
		return config.get("objectPassword");
	}

	public String getDirectoryServerName() {
		return config.get("directoryServerName");
	}

	public void setObjectName(String objectName) throws IPPException {
		send("setObjectName", null, "objectName", objectName);
		config.put("objectName", objectName);
	}

	/** Print Manager configuration. */
	public void setConfig(String host, String directoryAddress, String database, String objectDN, String objectPassword,
			String directoryServerName, int debugLevel) throws IPPException {
		send("setConfig", null, "host", host, "directoryAddress", directoryAddress, "database", database,
				"objectDN", objectDN, "objectPassword", objectPassword, "directoryServerName", directoryServerName,
				"debugLevel", debugLevel);
	}

	/** Driver Store configuration. */
	public void setConfig(String directoryAddress, String database, String objectDN, String objectPassword,
			String directoryServerName, int port) throws IPPException {
		send("setConfig", null, "directoryAddress", directoryAddress, "database", database, "objectDN", objectDN,
				"objectPassword", objectPassword, "directoryServerName", directoryServerName, "port", port);
	}

	public void deleteService() throws IPPException {
		send("deleteService", null);
	}

	public void deleteServiceDatabase() throws IPPException {
		send("deleteServiceDatabase", null);
	}

	public void setObjectAttributes(IPPAttributeGroup attributes) throws IPPException {
		send("setObjectAttributes", null, "attributes", attributes);
	}

	/** The server's system description (e.g. "sysname"). */
	@SuppressWarnings("unchecked")
	public Properties getServerVersion() throws IPPException {
		Properties version = new Properties();
		version.putAll(send("getServerVersion", Map.class));
		return version;
	}

	public ArrayList<IPPAttributeGroup> listPrinters(String[] attributeIds) throws IPPException {
		return groups("listPrinters", "attributeIds", attributeIds);
	}

	public void createPrinter(String printerName, String typelessDN, IPPAttributeGroup attributes) throws IPPException {
		send("createPrinter", null, "printerName", printerName, "typelessDN", typelessDN, "attributes", attributes);
	}

	public void removePrinter(String printerName) throws IPPException {
		send("removePrinter", null, "printerName", printerName);
	}

	public void renamePrinter(String printerName, String newPrinterName) throws IPPException {
		send("renamePrinter", null, "printerName", printerName, "newPrinterName", newPrinterName);
	}

	public ArrayList<IPPAttributeGroup> listPools() throws IPPException {
		return groups("listPools");
	}

	public void createPool(String poolName) throws IPPException {
		send("createPool", null, "poolName", poolName);
	}

	public void removePool(String poolName) throws IPPException {
		send("removePool", null, "poolName", poolName);
	}

	public void addPrinterToPool(String poolName, String printerName) throws IPPException {
		send("addPrinterToPool", null, "poolName", poolName, "printerName", printerName);
	}

	public void removePrinterFromPool(String poolName, String printerName) throws IPPException {
		send("removePrinterFromPool", null, "poolName", poolName, "printerName", printerName);
	}

	public ArrayList<IPPAttributeGroup> listBanners() throws IPPException {
		return groups("listBanners");
	}

	/** position: 0 top, 1 middle, 2 bottom; each option is a field bit plus a font size bit. */
	public void createBanner(String bannerName, int position, Integer[] options) throws IPPException {
		send("createBanner", null, "bannerName", bannerName, "position", position, "options", options);
	}

	public void modifyBanner(String bannerName, int position, Integer[] options) throws IPPException {
		send("modifyBanner", null, "bannerName", bannerName, "position", position, "options", options);
	}

	public void removeBanner(String bannerName) throws IPPException {
		send("removeBanner", null, "bannerName", bannerName);
	}
}
