/*
 * Holds shared key names and fixed values for LDAP settings, JWT token handling and HTTP Basic
 * authentication challenges.
 */
package com.norberen.service.iprint.common;

public class Constants {

	/**
	 * Kept as strings; LDAP_READ_TIMEOUT is the default GlobalSettings uses for the LDAP read timeout.
	 */
	public static final String LDAP_CONNECT_TIMEOUT = "60000";
	public static final String LDAP_READ_TIMEOUT = "300000";

	public static final String LDAP_HOST = "ldapHost";
	public static final String LDAP_PORT = "ldapPort";
	public static final String LDAP_URL = "ldapUrl";
	public static final String USERNAME = "userName";
	public static final String PASSWORD = "passWord";
	public static final String USER_DN = "userDn";

	public static final String JWT_TOKEN_KEY = "jwt-token";
	public static final long TOKEN_LIFE_TIME_MILLISECONDS  = 600000; // 10 minutes
	public static final String JW_TOKEN_SUBJECT = "iPrint";
	public static final String JWT_TOKEN_USERNAME_KEY = "username";
	public static final String CARD_ID = "CardId";

	/**
	 * The full challenge value, including the quoted realm, in the form a WWW-Authenticate header
	 * carries for Basic authentication.
	 */
	public static final String BASIC_AUTHENTICATE_REALM_STRING = "Basic realm=\"iPrint\"";
}
