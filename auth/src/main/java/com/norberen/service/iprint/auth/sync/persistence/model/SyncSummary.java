/*
 * Summarises one directory sync run: action summaries for users and groups, the run's syncId,
 * start and end times, whether it is still running, whether it succeeded, whether a full sync
 * completed, and any error details. Fields marked NON_NULL drop out of JSON when unset. startTime,
 * endTime and syncInProgress are always written, and id and version never are.
 */
package com.norberen.service.iprint.auth.sync.persistence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Version;

@SuppressWarnings("serial")
/**
 * Class to hold sync summary.
 */
public class SyncSummary implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@JsonIgnore
	private String id;

	@Version
	@JsonIgnore
	private Long version;

	/**
	 * users and groups are one-to-one links with orphanRemoval, so under JPA, replacing or
	 * clearing one marks the old summary for removal.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@OneToOne(orphanRemoval = true)
	private SyncActionSummary users;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	@OneToOne(orphanRemoval = true)
	private SyncActionSummary groups;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Integer syncId;

	/**
	 * startTime and endTime carry no NON_NULL, so they appear as null in JSON until set.
	 */
	private Long startTime;
	private Long endTime;
	private Boolean syncInProgress;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Boolean successfull;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Boolean fullSyncCompleted;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private SyncErrorInformation errorInfo;

	public SyncSummary() {
	}

	/**
	 * Sets every field except fullSyncCompleted, which stays null and is therefore left out of
	 * JSON until setFullSyncCompleted is called.
	 */
	public SyncSummary(String id, Long version, SyncActionSummary users, SyncActionSummary groups, Integer syncId,
			Long startTime, Long endTime, Boolean syncInProgress, Boolean successfull,
			SyncErrorInformation errorInfo) {
		this.id = id;
		this.version = version;
		this.users = users;
		this.groups = groups;
		this.syncId = syncId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.syncInProgress = syncInProgress;
		this.successfull = successfull;
		this.errorInfo = errorInfo;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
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

	public SyncActionSummary getUsers() {
		return users;
	}

	public void setUsers(SyncActionSummary users) {
		this.users = users;
	}

	public SyncActionSummary getGroups() {
		return groups;
	}

	public void setGroups(SyncActionSummary groups) {
		this.groups = groups;
	}

	public Integer getSyncId() {
		return syncId;
	}

	public void setSyncId(Integer syncId) {
		this.syncId = syncId;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public Boolean getSyncInProgress() {
		return syncInProgress;
	}

	public void setSyncInProgress(Boolean syncInProgress) {
		this.syncInProgress = syncInProgress;
	}

	public Boolean getSuccessfull() {
		return successfull;
	}

	public void setSuccessfull(Boolean successfull) {
		this.successfull = successfull;
	}

	public Boolean getFullSyncCompleted() {
		return fullSyncCompleted;
	}

	public void setFullSyncCompleted(Boolean fullSyncCompleted) {
		this.fullSyncCompleted = fullSyncCompleted;
	}

    public SyncErrorInformation getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(SyncErrorInformation errorInfo) {
        this.errorInfo = errorInfo;
    }
}
