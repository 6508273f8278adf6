/*
 * Records, for each of the seven weekdays, whether a scheduled directory sync is selected, along
 * with a persistence id and version kept out of JSON. The fields are nullable Booleans, but every
 * getter turns null into false.
 */
package com.norberen.service.iprint.auth.sync.persistence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Version;

@SuppressWarnings("serial")
public class DirectorySyncDays implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * rId and version carry JsonIgnore, so Jackson neither writes nor reads them.
	 */
	@Id
	@JsonIgnore
	private String rId;
	
	@Version
	@JsonIgnore
	private Long version;

	private Boolean sun;
	private Boolean mon;
	private Boolean tue;
	private Boolean wed;
	private Boolean thu;
	private Boolean fri;
	private Boolean sat;

    public DirectorySyncDays(Boolean sun, Boolean mon, Boolean tue, Boolean wed, Boolean thu, Boolean fri, Boolean sat) {
	    this.sun = sun;
	    this.mon = mon;
	    this.tue = tue;
	    this.wed = wed;
	    this.thu = thu;
	    this.fri = fri;
	    this.sat = sat;
    }

    public DirectorySyncDays() {
    }

    public static long getSerialversionuid() {
	    return serialVersionUID;
    }

    /**
     * Null, as left by the no-argument constructor, reads as false; the other six getters do the
     * same, so callers never receive null.
     */
    public Boolean getSun() {
	    return sun != null ? sun : false;
    }

    public void setSun(Boolean sun) {
	    this.sun = sun;
    }

    public Boolean getMon() {
	    return mon != null ? mon : false;
    }

    public void setMon(Boolean mon) {
	    this.mon = mon;
    }

    public Boolean getTue() {
	    return tue != null ? tue : false;
    }

    public void setTue(Boolean tue) {
	    this.tue = tue;
    }

    public Boolean getWed() {
	    return wed != null ? wed : false;
    }

    public void setWed(Boolean wed) {
	    this.wed = wed;
    }

    public Boolean getThu() {
	    return thu != null ? thu : false;
    }

    public void setThu(Boolean thu) {
	    this.thu = thu;
    }

    public Boolean getFri() {
	    return fri != null ? fri : false;
    }

    public void setFri(Boolean fri) {
	    this.fri = fri;
    }

    public Boolean getSat() {
	    return sat != null ? sat : false;
    }

    public void setSat(Boolean sat) {
	    this.sat = sat;
    }
}
