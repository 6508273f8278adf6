/*
 * Holds an object's name, directory name, secret and directory address, plus optional login name
 * and password, in package-private fields with no validation.
 */
package com.norberen.service.iprint.management.request.dto;

public class iObjectConfig {
	String objectName;
	String objectDn;
	String objectSecret;
	String dsAddress;

	/**
	 * Username and password are optional; only the six-argument constructor or the setters fill
	 * them.
	 */
	String username;

	String password;

	/**
	 * Leaves all six fields null for setter-based filling.
	 */
	public iObjectConfig() {

	}

	public iObjectConfig(String objectName, String objectDn, String objectSecret, String dsAddress, String username,
			String password) {
		this.objectName = objectName;
		this.objectDn = objectDn;
		this.objectSecret = objectSecret;
		this.dsAddress = dsAddress;
		this.username = username;
		this.password = password;
	}

	/**
	 * Delegates to the six-argument constructor with null username and password, so a
	 * four-argument call leaves both login fields null until their setters run.
	 */
	public iObjectConfig(String objectName, String objectDn, String objectSecret, String dsAddress) {
		this(objectName, objectDn, objectSecret, dsAddress, null, null);
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectDn() {
		return objectDn;
	}

	public void setObjectDn(String objectDn) {
		this.objectDn = objectDn;
	}

	public String getObjectSecret() {
		return objectSecret;
	}

	public void setObjectSecret(String objectSecret) {
		this.objectSecret = objectSecret;
	}

	public String getDsAddress() {
		return dsAddress;
	}

	public void setDsAddress(String dsAddress) {
		this.dsAddress = dsAddress;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
