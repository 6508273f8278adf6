package com.norberen.service.iprint.auth.common;

import com.norberen.service.iprint.auth.common.config.AppConfigs;
import com.norberen.service.iprint.auth.common.ldap.Constants;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalSettings {
	protected static Logger logger = LoggerFactory.getLogger(GlobalSettings.class);

	// Application properties and settings
	public static AppConfigs appConfigs = AppConfigs.getInstance();

	public static String USER_AGENT_IPRINT_MANAGEMENT_SERVICE = "iPrint-mgmt-svc: iPrint Management";
	
	/**
	 * With "/" as separator this is <java.home>/lib/security/cacerts.
	 */
	private static final String javaKeyStoreFilePath = System.getProperty("java.home") + AppConfigs.FILE_PATH_SEPARATOR +
			"lib"+ AppConfigs.FILE_PATH_SEPARATOR + "security"+ AppConfigs.FILE_PATH_SEPARATOR + "cacerts";
	
	/**
	 * Starts with the separator, so on Linux this is the absolute path /vastorage/conf/certs.
	 */
	private static final String APPLIANCE_CERTS_DIR = AppConfigs.FILE_PATH_SEPARATOR +"vastorage" + AppConfigs.FILE_PATH_SEPARATOR +
			"conf" + AppConfigs.FILE_PATH_SEPARATOR + "certs";
	
	private static final String applianceTrustKeystoreFilePath = GlobalSettings.APPLIANCE_CERTS_DIR 
			+ AppConfigs.FILE_PATH_SEPARATOR + "keystore.trust";
	
	private static final String applianceKeyStoreFilePath = GlobalSettings.APPLIANCE_CERTS_DIR 
			+ AppConfigs.FILE_PATH_SEPARATOR + "keystore";
	
	private static final String oesKeyStoreFilePath = "/etc/opt/novell/iprintmobile/certs/keystore";
	
	private static final String keyStorePassword = "changeit";
	
	private static String ldapContextReadTimeout = Constants.LDAP_READ_TIMEOUT;

	/**
	 * Must stay below appConfigs and ldapContextReadTimeout. Static initializers run in text
	 * order, so if this came first, the constructor would read a null appConfigs, or its timeout
	 * would be overwritten by the LDAP_READ_TIMEOUT initializer.
	 */
	private static final GlobalSettings instance = new GlobalSettings();
	
	private GlobalSettings() {
	
		// This is the JNDI LDAP read timeout in milliseconds. The default 300000 ms is five
		// minutes and is used when the key is absent.
		GlobalSettings.ldapContextReadTimeout = GlobalSettings.appConfigs.getProperty("com.sun.jndi.ldap.read.timeout", Constants.LDAP_READ_TIMEOUT);
	}
	
	public static String getJavaKeyStoreFilePath() {
		return javaKeyStoreFilePath; 
	}
	
	public static String getApplianceTrustKeystoreFilePath() {
		return applianceTrustKeystoreFilePath; 
	}

	
	/*
	 * Appliance deployments keep the key store file under the appliance certs directory using file name "keystore".
	 * OES deployments keep it at /etc/opt/novell/iprintmobile/certs using file name "keystore".
	 */
	public static String  getApplianceKeyStoreFilePath() {
		return applianceKeyStoreFilePath;
	}

	public static String  getOesKeyStoreFilePath() {
		return oesKeyStoreFilePath;
	}

	// Returns the keystore file path loaded from the config (authService.conf) file. 
	public static String getLocalKeyStorePath() {
		// Returns null when config.LocalKeyStore is not set.
		return GlobalSettings.appConfigs.getLocalKeyStorePath();
	}
	
	public static String getKeyStorePassword() {
		return keyStorePassword;
	}

	/**
	 * Resolves the local address, then does a reverse lookup on it. If the reverse lookup fails,
	 * InetAddress returns the address text instead of a name.
	 */
	public static String getLocalHostName() throws UnknownHostException {
		String hostname = InetAddress.getLocalHost().getHostAddress();

		InetAddress localhost = InetAddress.getByName(hostname);	
		
		hostname = localhost.getHostName();
		
		return hostname;
	}
	
	public static String getLdapContextReadTimeout() {	
		return GlobalSettings.ldapContextReadTimeout;
	}

}
