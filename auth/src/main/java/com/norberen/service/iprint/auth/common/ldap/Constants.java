/*
 * Shared keys and settings for LDAP and token code: timeouts in milliseconds, keys for credential
 * maps, and a token lifetime of 10 * 60 * 1000 = 600000 ms, ten minutes.
 */
package com.norberen.service.iprint.auth.common.ldap;

public class Constants {

	/**
	 * Strings because values like this go straight into JNDI environment properties, where 60000
	 * means one minute.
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
	public static final long TOKEN_LIFE_TIME_MILLISECONDS = 10 * 60 * 1000;
	public static final String JW_TOKEN_SUBJECT = "iPrint";
	public static final String JWT_TOKEN_USERNAME_KEY = "username";
	public static final String CARD_ID = "CardId";

	public static final String BASIC_AUTHENTICATE_REALM_STRING = "Basic realm=\"Micro Focus iPrint\"";

}
