/*
 * Names one print manager with a single string, required when validated; subclasses such as the
 * redirect request inherit that rule.
 */
package com.norberen.service.iprint.management.request.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

public class PSMDetailsRequest {

	/**
	 * @return the psmFQDN
	 */
	public String getPsmFQDN() {
		return psmFQDN;
	}
	/**
	 * @param psmFQDN the psmFQDN to set
	 */
	public void setPsmFQDN(String psmFQDN) {
		this.psmFQDN = psmFQDN;
	}
	@NotNull(message = "PSM FQDN can not be null")
	@NotEmpty(message = "PSM FQDN can not be empty")
	private String psmFQDN;
}
