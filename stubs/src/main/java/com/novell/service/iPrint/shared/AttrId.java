/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.shared;

/**
 * Names of the attributes of print objects, in the directory and in IPP.
 */
public final class AttrId {
	// Directory attributes
	public static final AttrId CN = new AttrId("cn");
	public static final AttrId DESCRIPTION = new AttrId("description");
	public static final AttrId LOCATION = new AttrId("l");
	public static final AttrId ACL = new AttrId("ACL");
	public static final AttrId VERSION = new AttrId("iPrintManagerVersion");
	public static final AttrId STATUS = new AttrId("iPrintManagerStatus");
	public static final AttrId PSM_DBPATH = new AttrId("iPrintManagerDatabasePath");
	public static final AttrId PSM_IDS = new AttrId("iPrintManagerIDS");
	public static final AttrId IDS_CN = CN;
	public static final AttrId IDS_ACL = ACL;
	public static final AttrId IDS_VERSION = new AttrId("iPrintDriverStoreVersion");
	public static final AttrId IDS_CUSTOMERS = new AttrId("iPrintDriverStoreCustomers");
	public static final AttrId IDS_IPPURI = new AttrId("iPrintDriverStoreIPPURI");
	// IPP attributes
	public static final AttrId PRINTER_NAME = new AttrId("printer-name");
	public static final AttrId PRINTER_POOL_NAME = new AttrId("printer-pool-name");
	public static final AttrId PRINTER_DRIVER_STORE = new AttrId("printer-driver-store");
	public static final AttrId GATEWAY_COMMAND = new AttrId("gateway-load-command");
	public static final AttrId BANNER_NAME = new AttrId("banner-name");
	public static final AttrId BANNER_POSITION = new AttrId("banner-position");
	public static final AttrId BANNER_OPTIONS = new AttrId("banner-options");
	public static final AttrId JOB_CUSTOM_BANNER_ENABLED = new AttrId("job-custom-banner-enabled");
	public static final AttrId LPR_DATA_FILTER = new AttrId("lpr-data-filter");
	public static final AttrId LPR_ACCESS_FILTER = new AttrId("lpr-access-filter");
	public static final AttrId LPR_CONFIGURED_TIME = new AttrId("lpr-configured-time");
	public static final AttrId RESOURCE_URI = new AttrId("resource-uri");
	public static final AttrId RESOURCE_DRIVER_CLIENT_FILENAME = new AttrId("resource-driver-client-filename");
	public static final AttrId RESOURCE_DRIVER_FILE_TYPE = new AttrId("resource-driver-file-type");
	public static final AttrId RESOURCE_PDE_NAME = new AttrId("resource-pde-name");

	private final String id;

	private AttrId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
