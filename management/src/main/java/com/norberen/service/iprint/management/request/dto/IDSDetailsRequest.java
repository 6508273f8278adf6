/*
 * Identifies one driver store by name; with the inherited server string, validation requires two
 * non-empty strings.
 */
package com.norberen.service.iprint.management.request.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

public class IDSDetailsRequest extends BaseRequest{

	/**
	 * @return the idsFQDN
	 */
	public String getIdsFQDN() {
		return idsFQDN;
	}
	/**
	 * @param idsFQDN the idsFQDN to set
	 */
	public void setIdsFQDN(String idsFQDN) {
		this.idsFQDN = idsFQDN;
	}
	/**
	 * Declared after its accessors; its constraints apply only when validated.
	 */
	@NotNull(message = "Driver Store FQDN can not be null")
	@NotEmpty(message = "Driver Store FQDN can not be empty")
	private String idsFQDN;
}
