/*
 * Carries the single new name for a rename, which must be non-null and non-empty when a validator
 * runs.
 */
package com.norberen.service.iprint.management.request.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

public class RenamePrinterRequest {

	@NotNull
	@NotEmpty
	private String newPrinterName;

	/**
	 * @return the newPrinterName
	 */
	public String getNewPrinterName() {
		return newPrinterName;
	}

	/**
	 * @param newPrinterName the newPrinterName to set
	 */
	public void setNewPrinterName(String newPrinterName) {
		this.newPrinterName = newPrinterName;
	}

}
