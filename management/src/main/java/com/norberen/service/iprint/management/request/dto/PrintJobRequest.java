/*
 * Bean that pairs a printer name with a list of job ids; both fields stay null until they are set.
 */
package com.norberen.service.iprint.management.request.dto;

import java.util.List;

/**
 * The jobs, by id, of one printer.
 */
public class PrintJobRequest {
	private String printerName;
	/**
	 * Boxed Integer list, so its entries may be null.
	 */
	private List<Integer> jobIds;

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public List<Integer> getJobIds() {
		return jobIds;
	}

	public void setJobIds(List<Integer> jobIds) {
		this.jobIds = jobIds;
	}
}
