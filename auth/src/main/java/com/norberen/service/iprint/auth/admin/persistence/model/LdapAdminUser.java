/*
 * Holds one admin account record: a storage key and version, directory identifiers (id, guid, DNs,
 * names) and the admin's local password in plain and encrypted forms. Annotations decide which
 * fields are stored and which appear in JSON, and every accessor reads or writes its field with no
 * checks.
 */
package com.norberen.service.iprint.auth.admin.persistence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Transient;
import javax.persistence.Version;

public class LdapAdminUser implements Serializable {

	private static final long serialVersionUID = 3927845585908028201L;

	/**
	 * The storage key and, with version, is always left out of JSON.
	 */
	@Id
	@JsonIgnore
	private String rId;
	
	/**
	 * Marks this field as the record's version number for optimistic locking.
	 */
	@Version
	@JsonIgnore
	private Long version;

	private String id;
	
	/**
	 * LdapAdminService matches this case-insensitively against the authenticated user's guid to
	 * decide whether that user is an admin.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String guid;
	
	private String typelessName;
	
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String fullName;	
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String foreignDn;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String localDn;
	
	
	/**
	 * Transient keeps the plain password out of storage, yet it still appears in JSON whenever it
	 * is non-null.
	 */
	@Transient
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String localPassword;
	
	/**
	 * Decrypted with LdapAdminDBModule.getDecryptedPassword when this admin authenticates with a
	 * User-Agent other than MC.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private byte[] encryptedLocalPassword;
	
	
	public LdapAdminUser() {

	}
	
	
	/**
	 * Leaves fullName null; set it separately through setFullName.
	 */
	public LdapAdminUser(String rId, Long version, String id, String guid, String typelessName, String foreignDn, String localDn, String localPassword, byte[] encryptedLocalPassword) {
		this.rId = rId;
		this.version = version;
		this.id = id;
		this.guid = guid;
		this.typelessName = typelessName;
		this.foreignDn = foreignDn;
		this.localDn = localDn;
		this.localPassword = localPassword;
		this.encryptedLocalPassword = encryptedLocalPassword;
	}


	public String getrId() {
		return rId;
	}


	public void setrId(String rId) {
		this.rId = rId;
	}


	public Long getVersion() {
		return version;
	}


	public void setVersion(Long version) {
		this.version = version;
	}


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


	/**
	 * Returns the stored array itself, so a caller that changes it also changes this record.
	 */
	public byte[] getEncryptedLocalPassword() {
		return encryptedLocalPassword;
	}


	public void setEncryptedLocalPassword(byte[] encryptedLocalPassword) {
		this.encryptedLocalPassword = encryptedLocalPassword;
	}
	
	
	
}
