/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.shared;

/**
 * A driver profile of a Driver Store: a driver with preset options, for one operating system.
 */
public class DriverProfile {
	private String profileName;
	private ResourceOSType resourceOS;
	private String driverName;
	private String resourceURI;
	private String printerModel;

	private DriverProfile() {
	}

	public String getProfileName() {
		return profileName;
	}

	public ResourceOSType getResourceOS() {
		return resourceOS;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getResourceURI() {
		return resourceURI;
	}

	public String getPrinterModel() {
		return printerModel;
	}
}
