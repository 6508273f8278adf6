package com.norberen.service.iprint.auth.sync.persistence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Version;

/**
 * One search of a directory server: a base DN, a filter such as "(objectClass=person)" and
 * whether the search reaches below the base's direct children. rId and version are kept out of
 * JSON.
 */
@SuppressWarnings("serial")
public class DirectoryContext implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@JsonIgnore
	private String rId;

	@Version
	@JsonIgnore
	private Long version;

	private String baseDn;
	private String filter;
	private boolean searchSubtree;

	public DirectoryContext() {
	}

	public String getBaseDn() {
		return baseDn;
	}

	public void setBaseDn(String baseDn) {
		this.baseDn = baseDn;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public boolean isSearchSubtree() {
		return searchSubtree;
	}

	public void setSearchSubtree(boolean searchSubtree) {
		this.searchSubtree = searchSubtree;
	}
}
