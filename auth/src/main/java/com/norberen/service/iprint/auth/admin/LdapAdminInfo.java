package com.norberen.service.iprint.auth.admin;

/**
 * Filled from the auth service's JSON through Jackson by property name, so field and accessor
 * names must match the response keys. With a default ObjectMapper an unknown key fails the
 * mapping, and the filter then treats the login as not coming from an LDAP admin.
 */
public class LdapAdminInfo {

	private String id;
	private String guid;
	/**
	 * Dot is escaped
	 * Example: OU=ROOT\.Engineering\.Research-OU=Central OU-O=org
	 */
	private String typelessName;
	/*
	 * This is actually typefulName.
	 * Example: O=org.OU=Research.OU=Engineering.OU=ROOT
	 */
	private String fullName;
	/**
	 * No dot escape, typeful name.
	 * Example: cn=admin,ou=Engineering.Research,dc=example
	 */
	private String foreignDn;
	/**
	 * Admin's login name.
	 */
	private String localCn;
	/**
	 * Admin's role. Either system or iprint_<uniqueId>  
	 */
	private String  localDn;
	/**
	 * Optional property. If it's not set/empty, let the iManager complete the login 
	 */
	private String localPassword;
	private Boolean connectedSecure;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getTypelessName() {
		return typelessName;
	}

	public void setTypelessName(String typelessName) {
		this.typelessName = typelessName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getForeignDn() {
		return foreignDn;
	}

	public void setForeignDn(String foreignDn) {
		this.foreignDn = foreignDn;
	}

	public String getLocalCn() {
		return localCn;
	}

	public void setLocalCn(String localCn) {
		this.localCn = localCn;
	}

	public String getLocalDn() {
		return localDn;
	}

	public void setLocalDn(String localDn) {
		this.localDn = localDn;
	}

	public String getLocalPassword() {
		return localPassword;
	}

	public void setLocalPassword(String localPassword) {
		this.localPassword = localPassword;
	}

	public Boolean getConnectedSecure() {
		return connectedSecure;
	}

	public void setConnectedSecure(Boolean connectedSecure) {
		this.connectedSecure = connectedSecure;
	}
}
