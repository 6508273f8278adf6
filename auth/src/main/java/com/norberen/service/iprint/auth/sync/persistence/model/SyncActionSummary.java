package com.norberen.service.iprint.auth.sync.persistence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Version;

/**
 * How many users, or groups, a sync added, modified and deleted. id and version are kept out of
 * JSON.
 */
@SuppressWarnings("serial")
public class SyncActionSummary implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@JsonIgnore
	private String id;

	@Version
	@JsonIgnore
	private Long version;

	private Long added = 0L;
	private Long modified = 0L;
	private Long deleted = 0L;

	public SyncActionSummary() {
	}

	public Long getAdded() {
		return added;
	}

	public void setAdded(Long added) {
		this.added = added;
	}

	public Long getModified() {
		return modified;
	}

	public void setModified(Long modified) {
		this.modified = modified;
	}

	public Long getDeleted() {
		return deleted;
	}

	public void setDeleted(Long deleted) {
		this.deleted = deleted;
	}
}
