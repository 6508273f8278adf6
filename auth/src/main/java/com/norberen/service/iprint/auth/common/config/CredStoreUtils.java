package com.norberen.service.iprint.auth.common.config;

import com.norberen.service.iprint.auth.common.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64InputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to Credstore file
 */
public class CredStoreUtils {
	private static Logger log = LoggerFactory.getLogger(CredStoreUtils.class);
	
	private static final String CREDENTIALS_FILE  		= "/etc/opt/novell/iprintmobile/conf/credstore.conf";
	public static final String EDIR_ADMIN_USERNAME  	= "edir.username";
	public static final String EDIR_ADMIN_PASSWORD  	= "edir.password";
	public static final String EDIR_HOST_NAME  			= "edir.hostname";
	public static final String EDIR_PORT  				= "edir.port";

	
	private static CredStoreUtils credStoreInstance = null;
	private Properties properties;
	
	private CredStoreUtils() {

	}
	
	/**
	 * Provides access to the singleton credential store instance.
	 *
	 * @return	Returns an instance of the CredStoreUtils class.
	 */
	public static synchronized CredStoreUtils getInstance() {
		// Synchronized, so concurrent first calls read the credentials file only once.
		if (credStoreInstance == null) {
			log.debug("Loading Credstore configuration.");
			credStoreInstance = new CredStoreUtils();
			// The result is cached for the life of the process. A failed or missing load leaves an
			// empty store, and it is not retried.
			credStoreInstance.properties = credStoreInstance.loadCredStore();
		}
		
		return credStoreInstance;
	}
	
	/**
	 * Provides the server credentials read from the credential store file, which holds
	 * the properties as Base-64 encoded XML.
	 * 
	 * @return	The credentials object containing the server credentials, or null if the store is empty. 
	 */
	public AppCredential getCredStoreCredentials() {
		// Any non-empty store counts as valid, so keys missing from it are set as null on the
		// credential.
		if (isValid()) {
			AppCredential appCredential = new AppCredential();
			
			appCredential.setUsername(getValue(EDIR_ADMIN_USERNAME));
			appCredential.setPassword(getValue(EDIR_ADMIN_PASSWORD));
			appCredential.setHostname(getValue(EDIR_HOST_NAME));
			return appCredential;								
		}
		return null;
	}
	
	/**
	 * Checks to see if the credStore is valid. 
	 * 
	 * @return	A boolean indication validity.
	 */
	public boolean isValid() {
		// Valid means at least one property was loaded, whichever keys they are.
		return (properties.size() > 0);
	}
	
	/**
	 * Retrieve specific value from CredStore
	 * @param key	Specifies the key whose associated value is to be returned.
	 * @return		The value to which the key is mapped,
	 * 				or null if this map contains no mapping for the key. 
	 */
	public String getValue(String key) {
		if (key != null) {
			return properties.getProperty(key);
		}
		return null;
	}
	
	private Properties loadCredStore() {
		Properties properties = new Properties();
		
		File credentialsFile = new File (CREDENTIALS_FILE);
		
		// A missing file silently yields an empty store, which isValid() reports as invalid.
		if (credentialsFile.exists()) {
			FileInputStream fis = null;
			Base64InputStream input = null;
			try {
				fis = new FileInputStream(credentialsFile);
				// The file holds Base64 text that decodes to the XML properties format read by
				// loadFromXML.
				input = new Base64InputStream(fis);
				properties.loadFromXML(input);
			} catch (Exception e) {
				log.warn("Unable to load file: " + CREDENTIALS_FILE);
				log.warn("Unable to load file: " + e.getMessage());
			} finally {
				Utils.closeIOStream(fis);
				Utils.closeIOStream(input);
			}
		}
		
		return properties;
	}
	
}
