/*
 * Wraps a map from string keys to printer parameter sets, stored as passed by the setter.
 */
package com.norberen.service.iprint.management.request.dto;

import java.util.Map;

public class PrinterRequest {
	Map<String, PrinterParameter> printerParameters;

	public Map<String, PrinterParameter> getPrinterParameters() {
		return printerParameters;
	}

	public void setPrinterParameters(Map<String, PrinterParameter> printerParameters) {
		this.printerParameters = printerParameters;
	}

}
