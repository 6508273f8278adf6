package com.norberen.service.iprint.auth.common.ldap;

import com.norberen.service.iprint.auth.common.util.Validator;

import java.net.URI;
import java.security.InvalidParameterException;

public class LdapConfig {

	private static final boolean DEFAULT_LDAP_SECURED_ENABLED = true;

	private static final String SCHEME_PROTOCOL_LDAP = "ldap";
	private static final String SCHEME_PROTOCOL_LDAP_SECURE = "ldaps";

	public static String DEFAULT_LDAP_HOST = "localhost";
	private static int DEFAULT_LDAP_PORT = 389;
	private static int DEFAULT_LDAP_SECURE_PORT = 636;

	private String protocol;
	private String host;
	private int port;
	private boolean secure;
	private String proxyUser;
	private String proxyPassword;

	public LdapConfig() {
		setHost(DEFAULT_LDAP_HOST);
		setSecure(DEFAULT_LDAP_SECURED_ENABLED);
		proxyUser = null;
		proxyPassword = null;
	}

	public static int getDefaultLdapPort() {
		return DEFAULT_LDAP_PORT;
	}

	public static int getDefaultLdapSecurePort() {
		return DEFAULT_LDAP_SECURE_PORT;
	}

	public boolean isSecure() {
		return secure;
	}

	/**
	 * Resets the port on every call: switching to false after a custom port gives 389, not the
	 * custom value.
	 */
	public void setSecure(boolean secure) {
		this.secure = secure;

		if (this.secure) {
			protocol = SCHEME_PROTOCOL_LDAP_SECURE;
			setPort(getDefaultLdapSecurePort());
		} else {
			protocol = SCHEME_PROTOCOL_LDAP;
			setPort(getDefaultLdapPort());
		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		if (Validator.isNotNull(host)) {
			this.host = host;
		}
	}

	public int getPort() {
		return port;
	}

	/**
	 * Ignores zero and negatives, which is how the -1 that URI.getPort() returns for a missing
	 * port leaves the default in place.
	 */
	private void setPort(int port) {
		if (port > 0) {
			this.port = port;
		}
	}

	public String getUrl() {
		return protocol + "://" + host + ":" + port;
	}

	public void configureUrl(String configLdapUrl) throws Exception {

		if (Validator.isNotNull(configLdapUrl)) {
			try {
				URI ldapURI = new URI(configLdapUrl);
				String scheme = ldapURI.getScheme();
				String host = ldapURI.getHost();
				int port = ldapURI.getPort();
				boolean secure = false;

				if (scheme.equals(SCHEME_PROTOCOL_LDAP_SECURE)) {
					secure = true;
				} else if (scheme.equals(SCHEME_PROTOCOL_LDAP)) {
					secure = false;
				} else {
					throw new InvalidParameterException("Invalid LDAP Url config");
				}
				setHost(host);
				setSecure(secure);
				setPort(port);
			} catch (Exception ex) {
				throw ex;
			}
		}
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		if (Validator.isNotNull(proxyUser)) {
			this.proxyUser = proxyUser;
		}
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		if (Validator.isNotNull(proxyPassword)) {
			this.proxyPassword = proxyPassword;
		}
	}
}
