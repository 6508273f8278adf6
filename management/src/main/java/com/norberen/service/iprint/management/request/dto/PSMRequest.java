/*
 * Holds one manager string with no validation, unlike the details request.
 */
package com.norberen.service.iprint.management.request.dto;

public class PSMRequest {

	private String psmFQDN;

	public String getPsmFQDN() {
		return psmFQDN;
	}

	public void setPsmFQDN(String psmFQDN) {
		this.psmFQDN = psmFQDN;
	}
}
