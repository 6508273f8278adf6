/*
 * Gathers TLS, key store and LDAP settings behind static getters; the single private instance
 * exists only so its constructor runs once while the class is initialized. Static fields
 * initialize top to bottom, so appConfigs and the default timeout are set before the eager
 * instance replaces the timeout with the configured value. Most values are fixed at class load,
 * but the local key store path is read from AppConfigs on every call.
 */
package com.norberen.service.iprint.common;

import com.norberen.service.iprint.common.config.AppConfigs;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalSettings
{
	protected static Logger logger = LoggerFactory.getLogger (GlobalSettings.class);

	public static AppConfigs appConfigs = AppConfigs.getInstance();

	public static String USER_AGENT_IPRINT_MANAGEMENT_SERVICE = "iPrint-mgmt-svc: iPrint Management";


	final public static String TLS_VERSION = "TLSv1.3";

	/**
	 * getTlsProtocolsEnabled hands out this array itself, not a copy.
	 */
	final public static String[] TLS_PROTOCOLS_ENABLED =
			{ "TLSv1.2", "TLSv1.3" };

	/**
	 * Points at the running JVM's default trust store, java.home/lib/security/cacerts, joined with
	 * the platform separator.
	 */
	private static final String javaKeyStoreFilePath =
			System.getProperty( "java.home" ) + AppConfigs.FILE_PATH_SEPARATOR + "lib" + AppConfigs.FILE_PATH_SEPARATOR +
					"security" + AppConfigs.FILE_PATH_SEPARATOR + "cacerts";

	/**
	 * Absolute because it starts with the separator; on Linux it becomes
	 * /vastorage/conf/certs/keystore.
	 */
	private static final String applianceKeyStoreFilePath =
			AppConfigs.FILE_PATH_SEPARATOR + "vastorage" + AppConfigs.FILE_PATH_SEPARATOR + "conf" +
					AppConfigs.FILE_PATH_SEPARATOR + "certs" + AppConfigs.FILE_PATH_SEPARATOR + "keystore";

	private static final String oesKeyStoreFilePath = "/etc/opt/novell/iprintmobile/certs/keystore";
	private static final String keyStorePassword = "changeit";

	/**
	 * Declared before the eager instance, so this default is assigned first and the constructor's
	 * configured value is not overwritten afterwards.
	 */
	private static String ldapContextReadTimeout = Constants.LDAP_READ_TIMEOUT;

	// Created eagerly so the constructor reads the configured LDAP read timeout
	private static final GlobalSettings instance = new GlobalSettings();

	private GlobalSettings()
	{
		// Falls back to the constant when the configuration file has no such key.
		ldapContextReadTimeout = appConfigs.getProperty( "com.sun.jndi.ldap.read.timeout",
				Constants.LDAP_READ_TIMEOUT );

	}

	public static String getTlsVersion()
	{
		return TLS_VERSION;
	}

	public static String[] getTlsProtocolsEnabled()
	{
		return TLS_PROTOCOLS_ENABLED;
	}

	public static String getJavaKeyStoreFilePath()
	{
		return javaKeyStoreFilePath;
	}

	public static String getApplianceKeyStoreFilePath()
	{
		return applianceKeyStoreFilePath;
	}

	public static String getOesKeyStoreFilePath()
	{
		return oesKeyStoreFilePath;
	}

	/**
	 * Looked up in the configuration file on each call, so it reflects the latest
	 * AppConfigs.load().
	 */
	public static String getLocalKeyStorePath() { return appConfigs.getLocalKeyStorePath(); }

	public static String getKeyStorePassword()
	{
		return keyStorePassword;
	}

	/**
	 * Takes the local address, then does a reverse lookup on it, so the result is the name DNS
	 * gives for that address; if the reverse lookup fails, getHostName returns the address text
	 * itself.
	 */
	public static String getLocalHostName() throws UnknownHostException
	{
		String hostname = InetAddress.getLocalHost().getHostAddress();
		hostname = InetAddress.getByName( hostname ).getHostName();

		return hostname;
	}

	public static String getLdapContextReadTimeout() { return ldapContextReadTimeout; }
}
