package com.norberen.service.iprint.auth.sync.persistence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Version;

/**
 * An hour and a minute: a time of day for "at", a period for "every". rId and version are kept
 * out of JSON.
 */
@SuppressWarnings("serial")
public class DirectorySyncScheduleInterval implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@JsonIgnore
	private String rId;

	@Version
	@JsonIgnore
	private Long version;

	private int hour;
	private int minute;

	public DirectorySyncScheduleInterval() {
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}
}
