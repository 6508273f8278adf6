/*
 * Holds one redirect entry, either built empty for the setters or copied from a shared
 * PrinterRedirect, with deletion derived from the stored deletion time.
 */
package com.norberen.service.iprint.management.request.dto;

import com.novell.service.iPrint.shared.PrinterRedirect;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

public class PrinterRedirectInfo {

	/**
	 * Only paName is constrained; when validated it must be non-null and non-empty.
	 */
	@NotNull
	@NotEmpty
	private String paName;
	private String redirectUrl;
	private int timeAccessed;
	private int timeDeleted;

	public PrinterRedirectInfo() {

	}

	/**
	 * Copies four values from the given redirect; a null argument throws NullPointerException on
	 * the first getter call.
	 */
	public PrinterRedirectInfo(PrinterRedirect printerRedirect) {
		this.paName = printerRedirect.getPrinterName();
		this.redirectUrl = printerRedirect.getUrl();
		this.timeAccessed = printerRedirect.getTimeAccessed();
		this.timeDeleted = printerRedirect.getTimeDeleted();
	}

	public String getPaName() {
		return paName;
	}

	public void setPaName(String paName) {
		this.paName = paName;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public int getTimeAccessed() {
		return timeAccessed;
	}

	public void setTimeAccessed(int timeAccessed) {
		this.timeAccessed = timeAccessed;
	}

	public int getTimeDeleted() {
		return timeDeleted;
	}

	public void setTimeDeleted(int timeDeleted) {
		this.timeDeleted = timeDeleted;
	}

	/**
	 * Computed from timeDeleted alone: 0 gives false, and any other value, such as 42, gives true.
	 */
	public boolean isPaDeleted() {
		return timeDeleted != 0;
	}

	public void setPaDeleted(boolean paDeleted) {
		this.paDeleted = paDeleted;
	}

	private boolean paDeleted;

}
