/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.iprntman;

import java.util.Map;

import com.novell.service.iPrint.shared.DriverProfile;
import com.novell.service.iPrint.shared.PrinterDriverInfo;

/**
 * The details of a printer agent as its Print Manager reports them; the driver and profile maps
 * are keyed by repository name.
 */
public class PrinterAgentInfoExt {
	private String printerMakeAndModel;
	private String printerModel;
	private boolean lprEnabled;
	private boolean directPrintEnabled;
	private boolean auditingEnabled;
	private boolean autoDriverUpdateEnabled;
	private Map<String, PrinterDriverInfo> platformDriverMap;
	private Map<String, DriverProfile> platformProfileMap;

	private PrinterAgentInfoExt() {
	}

	public PrinterAgentInfoExt(PrinterAgentInfoExt other) {
		printerMakeAndModel = other.printerMakeAndModel;
		printerModel = other.printerModel;
		lprEnabled = other.lprEnabled;
		directPrintEnabled = other.directPrintEnabled;
		auditingEnabled = other.auditingEnabled;
		autoDriverUpdateEnabled = other.autoDriverUpdateEnabled;
		platformDriverMap = other.platformDriverMap;
		platformProfileMap = other.platformProfileMap;
	}

	public String getPrinterMakeAndModel() {
		return printerMakeAndModel;
	}

	public String getPrinterModel() {
		return printerModel;
	}

	public boolean lprEnabled() {
		return lprEnabled;
	}

	public boolean directPrintEnabled() {
		return directPrintEnabled;
	}

	public boolean auditingEnabled() {
		return auditingEnabled;
	}

	public boolean autoDriverUpdateEnabled() {
		return autoDriverUpdateEnabled;
	}

	public Map<String, PrinterDriverInfo> getPlatformDriverMap() {
		return platformDriverMap;
	}

	public Map<String, DriverProfile> getPlatformProfileMap() {
		return platformProfileMap;
	}
}
