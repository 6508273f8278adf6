/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.iprntman;

/**
 * A Print Manager (PSM) as its server reports it.
 */
public class PrintManagerInfo {
	private String name;
	private boolean status;
	private String version;
	private Integer numberPrintersTotal;
	private String description;
	private String dsServer;
	private String hostNameOrAddress;
	private boolean isDefault;

	private PrintManagerInfo() {
	}

	public PrintManagerInfo(String name, boolean status, String version, Integer numberPrintersTotal,
			String description, String dsServer) {
		this.name = name;
		this.status = status;
		this.version = version;
		this.numberPrintersTotal = numberPrintersTotal;
		this.description = description;
		this.dsServer = dsServer;
	}

	public String getName() {
		return name;
	}

	/** True when the Print Manager is running. */
	public boolean getStatus() {
		return status;
	}

	public String getVersion() {
		return version;
	}

	public Integer getNumberPrintersTotal() {
		return numberPrintersTotal;
	}

	public String getDescription() {
		return description;
	}

	public String getDsServer() {
		return dsServer;
	}

	public String getHostNameOrAddress() {
		return hostNameOrAddress;
	}

	public Boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
