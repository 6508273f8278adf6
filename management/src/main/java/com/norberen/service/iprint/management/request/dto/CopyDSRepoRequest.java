/*
 * Holds source and destination names plus a list of repository names for one copy request. The
 * fields are package-private and carry no validation, so any of them may be null and callers must
 * check them.
 */
package com.norberen.service.iprint.management.request.dto;

import java.util.List;

public class CopyDSRepoRequest {

	String srcDsDn;
	String destIDSServer;
	String destDsDn;
	String eDirAddress;
	
	public String getSrcDsDn() {
		return srcDsDn;
	}

	public void setSrcDsDn(String srcDsDn) {
		this.srcDsDn = srcDsDn;
	}

	public String getDestIDSServer() {
		return destIDSServer;
	}

	public void setDestIDSServer(String destIDSServer) {
		this.destIDSServer = destIDSServer;
	}

	public String getDestDsDn() {
		return destDsDn;
	}

	public void setDestDsDn(String destDsDn) {
		this.destDsDn = destDsDn;
	}

	public List<String> getIdsRepoNames() {
		return idsRepoNames;
	}

	public void setIdsRepoNames(List<String> idsRepoNames) {
		this.idsRepoNames = idsRepoNames;
	}

	/**
	 * Declared after its accessors; the setter stores the caller's list itself, so later changes
	 * by the caller show through.
	 */
	List<String> idsRepoNames;

	/**
	 * @return the eDirAddress
	 */
	public String geteDirAddress() {
		return eDirAddress;
	}

	/**
	 * @param eDirAddress the eDirAddress to set
	 */
	public void seteDirAddress(String eDirAddress) {
		this.eDirAddress = eDirAddress;
	}
}
