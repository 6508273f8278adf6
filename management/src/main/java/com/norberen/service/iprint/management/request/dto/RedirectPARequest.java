/*
 * Pairs the inherited required manager string with a list of redirect entries, which itself
 * carries no constraint.
 */
package com.norberen.service.iprint.management.request.dto;

import java.util.List;

public class RedirectPARequest extends PSMDetailsRequest {

	List<PrinterRedirectInfo> redirectList;

	public List<PrinterRedirectInfo> getRedirectList() {
		return redirectList;
	}

	public void setRedirectList(List<PrinterRedirectInfo> redirectList) {
		this.redirectList = redirectList;
	}

}
