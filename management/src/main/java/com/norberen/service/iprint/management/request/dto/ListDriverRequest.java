/*
 * Bean that holds a single repository name, repoName, and exposes it through a plain getter and
 * setter.
 */
package com.norberen.service.iprint.management.request.dto;

public class ListDriverRequest {
	private String repoName;

	public String getRepoName() {
		return repoName;
	}

	public void setRepoName(String repoName) {
		this.repoName = repoName;
	}
}
