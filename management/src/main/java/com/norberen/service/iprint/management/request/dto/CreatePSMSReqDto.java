/*
 * Carries the inputs for creating a print manager: five required strings checked by Bean
 * Validation and two optional text fields. It declares its own server string instead of extending
 * the base request, so its constraints live here. Instances come either from the full constructor
 * or from the empty one followed by setters.
 */
package com.norberen.service.iprint.management.request.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

public class CreatePSMSReqDto {
	@NotNull(message = "PSM FQDN can not be null")
	@NotEmpty(message = "PSM FQDN can not be empty")
	private String psmFQDN;
	@NotNull(message = "Driver Store FQDN can not be null")
	@NotEmpty(message = "Driver Store FQDN can not be null")
	private String idsFQDN;
	@NotNull(message = "iPrintServer field can not be null")
	@NotEmpty(message = "iPrintServer field can not be empty")
	private String iPrintServer;
	@NotNull(message = "eDir Server can not be null")
	@NotEmpty(message = "eDir Server can not be null")
	private String eDirServer;
	@NotNull(message = "Secret can not be null")
	@NotEmpty(message = "Secret can not be empty")
	private String secret;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Location and description have no constraints and may be null.
	 */
	private String location;
	private String description;

	public String getPsmFQDN() {
		return psmFQDN;
	}

	public void setPsmFQDN(String psmFQDN) {
		this.psmFQDN = psmFQDN;
	}

	public String getIdsFQDN() {
		return idsFQDN;
	}

	public void setIdsFQDN(String idsFQDN) {
		this.idsFQDN = idsFQDN;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getiPrintServer() {
		return iPrintServer;
	}

	public void setiPrintServer(String iPrintServer) {
		this.iPrintServer = iPrintServer;
	}

	public String geteDirServer() {
		return eDirServer;
	}

	public void seteDirServer(String eDirServer) {
		this.eDirServer = eDirServer;
	}

	/**
	 * Arguments are positional, and secret comes fifth, before location and description, so a
	 * caller that swaps them stores values in the wrong fields. The parameter annotations take
	 * effect only under executable validation.
	 */
	public CreatePSMSReqDto(@NotNull @NotEmpty String psmFQDN, @NotNull @NotEmpty String idsFQDN,
			@NotNull @NotEmpty String iPrintServer, @NotNull @NotEmpty String eDirServer,
			@NotNull @NotEmpty String secret, String location, String description) {
		super();
		this.psmFQDN = psmFQDN;
		this.idsFQDN = idsFQDN;
		this.iPrintServer = iPrintServer;
		this.eDirServer = eDirServer;
		this.location = location;
		this.description = description;
		this.secret = secret;
	}

	/**
	 * Leaves every field null until the setters fill them.
	 */
	public CreatePSMSReqDto() {
	}

}
