/*
 * A serializable bean of app registration settings, with one getter and setter per field and no
 * validation; the storage key rId is kept out of JSON.
 */
package com.norberen.service.iprint.auth.azure.persistence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Id;

/**
 * The Azure AD app registration that the auth service signs in and calls Microsoft Graph with, as
 * stored in OrientDB; AadDBService keeps clientSecret encrypted there.
 */
public class OAuth2App implements Serializable {

	/**
	 * Fixed at 1 so Java serialization treats recompiled copies of this class as the same version.
	 */
	private static final long serialVersionUID = 1L;

	@Id
	@JsonIgnore
	private String rId;

	private String id;
	private String appName;
	private String type;
	private String tenantId;
	private String clientId;
	/**
	 * Stored and returned exactly as set; this class neither encrypts nor decrypts it.
	 */
	private String clientSecret;
	private String redirectUri;
	private String scope;

	public String getrId() {
		return rId;
	}

	public void setrId(String rId) {
		this.rId = rId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
