package com.norberen.service.iprint.management.request.dto;

import java.util.List;

/**
 * The banner to assign ("none" removes it) and the printers to assign it to.
 */
public class AssignBannerRequest {
	private String banner;
	private List<String> printers;

	public String getBanner() {
		return banner;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

	public List<String> getPrinters() {
		return printers;
	}

	public void setPrinters(List<String> printers) {
		this.printers = printers;
	}
}
