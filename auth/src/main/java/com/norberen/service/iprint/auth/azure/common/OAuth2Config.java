/*
 * Holds the OAuth2 endpoints, client credentials, redirect URI and scope. The package-private
 * final setters let only code in this package fill them, and callers read them through public
 * getters.
 */
package com.norberen.service.iprint.auth.azure.common;

import org.apache.commons.lang3.StringUtils;

public abstract class OAuth2Config {

	private String authEndpoint;
	private String accessTokenEndpoint;
	private String clientId;
	private String clientSecret;
	private String redirectUri;
	/**
	 * Starts as "openid", and clearConfigs leaves it unchanged.
	 */
	private String scope = "openid";

	/**
	 * Resets values to empty strings rather than null, so getters return "" after a clear.
	 */
	protected void clearConfigs() {
		this.authEndpoint = "";
		this.accessTokenEndpoint = "";
		this.clientId = "";
		this.clientSecret = "";
		this.redirectUri = "";
	}

	public String getAuthEndpoint() {
		return authEndpoint;
	}

	/**
	 * Being final, a subclass cannot override it.
	 */
	final void setAuthEndpoint(String authEndpoint) {
		this.authEndpoint = authEndpoint;
	}

	public String getAccessTokenEndpoint() {
		return accessTokenEndpoint;
	}

	final void setAccessTokenEndpoint(String accessTokenEndpoint) {
		this.accessTokenEndpoint = accessTokenEndpoint;
	}

	public String getClientId() {
		return clientId;
	}

	final void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	final void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	/**
	 * Null or empty input is ignored, so the previous value stays: after setRedirectUri("x"),
	 * setRedirectUri("") still leaves "x".
	 */
	public void setRedirectUri(String redirectUri) {
		if (StringUtils.isNotEmpty(redirectUri)) {
			this.redirectUri = redirectUri;
		}
	}

	public String getScope() {
		return scope;
	}

	protected void setScope(String scope) {
		this.scope = scope;
	}
}
