/*
 * Describes a directory sync schedule: an enabled flag, a free-form when string, an at time, an
 * optional every interval of hours and minutes, and optional selected weekdays.
 * MigrateConfiguration builds one from the schedule file and copies the stored record's rId onto
 * it before saving.
 */
package com.norberen.service.iprint.auth.sync.persistence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Version;

@SuppressWarnings("serial")
public class DirectorySyncSchedule implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * rId and version are JsonIgnore, so JSON neither shows nor sets them; the migration sets rId
	 * through its setter.
	 */
	@Id
	@JsonIgnore
	private String rId;

	@Version
	@JsonIgnore
	private Long version;

	private boolean enabled;
	private DirectorySyncScheduleInterval at;
	private String when;
	/**
	 * every and selected_days are left out of JSON when null, while at is written out even when
	 * null.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private DirectorySyncScheduleInterval every;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private DirectorySyncDays selected_days;

    /**
     * Sets every field except version, which stays null.
     */
    public DirectorySyncSchedule(String rId, boolean enabled, DirectorySyncScheduleInterval at, String when, DirectorySyncScheduleInterval every, DirectorySyncDays selected_days) {
	    this.rId = rId;
	    this.enabled = enabled;
	    this.at = at;
	    this.when = when;
	    this.every = every;
	    this.selected_days = selected_days;
    }

    public DirectorySyncSchedule() {
    }

    public String getrId() {
	    return rId;
    }

    public void setrId(String rId) {
	    this.rId = rId;
    }

    public boolean isEnabled() {
	    return enabled;
    }

    public void setEnabled(boolean enabled) {
	    this.enabled = enabled;
    }

    public DirectorySyncScheduleInterval getAt() {
	    return at;
    }

    public void setAt(DirectorySyncScheduleInterval at) {
	    this.at = at;
    }

    public String getWhen() {
	    return when;
    }

    public void setWhen(String when) {
	    this.when = when;
    }

    public DirectorySyncScheduleInterval getEvery() {
	    return every;
    }

    public void setEvery(DirectorySyncScheduleInterval every) {
	    this.every = every;
    }

    public DirectorySyncDays getSelected_days() {
	    return selected_days;
    }

    public void setSelected_days(DirectorySyncDays selected_days) {
	    this.selected_days = selected_days;
    }
}
