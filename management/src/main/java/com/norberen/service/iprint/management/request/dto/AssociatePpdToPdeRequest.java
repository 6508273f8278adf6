/*
 * Holds a list of strings and one name for a request; neither field carries a validation
 * constraint, so either may be null.
 */
package com.norberen.service.iprint.management.request.dto;

import java.util.List;

public class AssociatePpdToPdeRequest {

	private List<String> listPPDs;
	private String pdeName;

	public List<String> getListPPDs() {
		return listPPDs;
	}

	public void setListPPDs(List<String> listPPDs) {
		this.listPPDs = listPPDs;
	}

	public String getPdeName() {
		return pdeName;
	}

	public void setPdeName(String pdeName) {
		this.pdeName = pdeName;
	}
	
}
