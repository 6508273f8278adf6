package com.norberen.service.iprint.management.request.dto;

import java.util.List;

/**
 * An action (e.g. "stop-printer") for each printer of the list.
 */
public class PrinterStateRequest {
	private String action;
	private List<String> printerList;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public List<String> getPrinterList() {
		return printerList;
	}

	public void setPrinterList(List<String> printerList) {
		this.printerList = printerList;
	}
}
