/*
 * Carries one required server string; subclasses inherit it, so validating them checks it too.
 */
package com.norberen.service.iprint.management.request.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

public class BaseRequest {
	/**
	 * Enforced only when a validator runs on the object; setters and constructors accept null or
	 * empty values.
	 */
	@NotNull(message = "eDir Server can not be null")
	@NotEmpty(message = "eDir Server can not be empty")
	private String eDirServer;

	/**
	 * @return the eDirServer
	 */
	public String geteDirServer() {
		return eDirServer;
	}

	/**
	 * @param eDirServer the eDirServer to set
	 */
	public void seteDirServer(String eDirServer) {
		this.eDirServer = eDirServer;
	}

	public BaseRequest(@NotNull(message = "eDir Server can not be null") @NotEmpty(message = "eDir Server can not be empty") String eDirServer) {
		super();
		this.eDirServer = eDirServer;
	}

	public BaseRequest() {
		
	}
	
}
