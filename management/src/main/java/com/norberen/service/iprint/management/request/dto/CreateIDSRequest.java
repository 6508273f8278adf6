/*
 * Extends the base request, so validation checks the inherited server string along with the store
 * name, target server and secret, four required strings in all.
 */
package com.norberen.service.iprint.management.request.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

public class CreateIDSRequest extends BaseRequest {
	@NotNull(message = "Driver Store FQDN can not be null")
	@NotEmpty(message = "Driver Store FQDN can not be empty")
	private String idsFQDN;
	@NotNull(message = "Target Server can not be null")
	@NotEmpty(message = "Target Server can not be empty")
	private String targetServer;

	/**
	 * The secret is kept and returned as plain text; null and empty values are rejected only when
	 * a validator runs.
	 */
	@NotNull(message = "Secret can not be null")
	@NotEmpty(message = "Secret can not be empty")
	private String secret;

	public String getIdsFQDN() {
		return idsFQDN;
	}

	public void setIdsFQDN(String idsFQDN) {
		this.idsFQDN = idsFQDN;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getSecret() {
		return secret;
	}

	public String getTargetServer() {
		return targetServer;
	}

	public void setTargetServer(String targetServer) {
		this.targetServer = targetServer;
	}

}
