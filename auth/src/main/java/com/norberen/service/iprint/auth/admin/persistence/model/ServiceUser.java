package com.norberen.service.iprint.auth.admin.persistence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * The local service account whose password LdapAdminAuthService hands to an admin signing in from
 * the management console (User-Agent "MC"), as stored in OrientDB. The password itself is kept out
 * of storage; only its encrypted form is stored.
 */
public class ServiceUser implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@JsonIgnore
	private String rId;

	@Version
	@JsonIgnore
	private Long version;

	private String id;

	private String type;

	@Transient
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String password;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private byte[] encryptedPassword;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public byte[] getEncryptedPassword() {
		return encryptedPassword;
	}

	public void setEncryptedPassword(byte[] encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}
}
