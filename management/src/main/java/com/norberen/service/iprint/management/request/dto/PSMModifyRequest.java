/*
 * Adds an unconstrained directory name to the inherited manager string, so either may be null.
 */
package com.norberen.service.iprint.management.request.dto;

public class PSMModifyRequest extends PSMRequest {

	String driverStoreDN;

	public String getDriverStoreDN() {
		return driverStoreDN;
	}

	public void setDriverStoreDN(String driverStoreDN) {
		this.driverStoreDN = driverStoreDN;
	}

}
