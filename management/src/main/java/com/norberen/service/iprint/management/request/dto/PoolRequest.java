/*
 * Describes a pool as a name, a manager string and a list of printer names.
 */
package com.norberen.service.iprint.management.request.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

public class PoolRequest {

	private String poolName;

	/**
	 * The only checked field; poolName and printerList may be null, and the list is stored as
	 * passed.
	 */
	@NotNull
	@NotEmpty
	private String psmFQDN;

	List<String> printerList;

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public String getPsmFQDN() {
		return psmFQDN;
	}

	public void setPsmFQDN(String psmFQDN) {
		this.psmFQDN = psmFQDN;
	}

	public List<String> getPrinterList() {
		return printerList;
	}

	public void setPrinterList(List<String> printerList) {
		this.printerList = printerList;
	}

}
