package com.norberen.service.iprint.auth.sync.persistence.model;

/**
 * A user as found in the repository directory: its DN there, the DN in the source directory it
 * was synced from (foreignDn) and its GUID there, and the names read with it. connectedSecure
 * tells whether the user signed in against a source directory (TRUE) or the repository (FALSE).
 */
public class UserInfo {

	private String dn;
	private String cn;
	private String guid;
	private String foreignDn;
	private String typelessName;
	private String firstName;
	private String lastName;
	private String fullName;
	private String emailAddress;
	private Boolean connectedSecure;

	public UserInfo() {
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getCn() {
		return cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getForeignDn() {
		return foreignDn;
	}

	public void setForeignDn(String foreignDn) {
		this.foreignDn = foreignDn;
	}

	public String getTypelessName() {
		return typelessName;
	}

	public void setTypelessName(String typelessName) {
		this.typelessName = typelessName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Boolean getConnectedSecure() {
		return connectedSecure;
	}

	public void setConnectedSecure(Boolean connectedSecure) {
		this.connectedSecure = connectedSecure;
	}
}
