/*
 * Records one user or group touched by a sync run: its name and dn, whether it was added, modified
 * or deleted, and the syncId of that run. Unlike the sibling models, it takes Id and Version from
 * Spring Data rather than JPA.
 */
package com.norberen.service.iprint.auth.sync.persistence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Version;

@SuppressWarnings("serial")
public class SyncObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * id and version are left out of JSON by JsonIgnore, yet they stay readable and writable
	 * through getters and setters.
	 */
	@Id
	@JsonIgnore
	private String id;

	@Version
	@JsonIgnore
	private Long version;

	private String name;
	private String dn;
	private SyncAction action;
	private SyncObjectType type;
	private Integer syncId;

	public SyncObject() {
	}

	public SyncObject(String id, Long version, String name, String dn, SyncAction action, SyncObjectType type, Integer syncId) {
		this.id = id;
		this.version = version;
		this.name = name;
		this.dn = dn;
		this.action = action;
		this.type = type;
		this.syncId = syncId;
	}

	/**
	 * Leaves id and version null; the constructor above sets all seven fields.
	 */
	public SyncObject(String name, String dn, SyncAction action, SyncObjectType type, Integer syncId) {
		this.name = name;
		this.dn = dn;
		this.action = action;
		this.type = type;
		this.syncId = syncId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public SyncAction getAction() {
		return action;
	}

	public void setAction(SyncAction action) {
		this.action = action;
	}

	public SyncObjectType getType() {
		return type;
	}

	public void setType(SyncObjectType type) {
		this.type = type;
	}

	public Integer getSyncId() {
		return syncId;
	}

	public void setSyncId(Integer syncId) {
		this.syncId = syncId;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
