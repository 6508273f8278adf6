package com.norberen.service.iprint.auth.sync.persistence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Version;

/**
 * The error a sync ended with and the directory (url and alias) it came from. id and version are
 * kept out of JSON.
 */
@SuppressWarnings("serial")
public class SyncErrorInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@JsonIgnore
	private String id;

	@Version
	@JsonIgnore
	private Long version;

	private String message;
	private String url;
	private String alias;

	public SyncErrorInformation() {
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
