package com.norberen.service.iprint.auth.common.config;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * This class provides the functionality to support loading of the configuration information from a properties file.
 * @see AppConfigs
 */
public class ConfigFile {
	// Configuration file
	private String configFilePath;	
	
	// Configuration properties
	private Properties configProperties = new Properties();
	
	/**
	 * This method constructs the config from the supplied file
	 * @param configFilePath specifies the path/directory of the configuration file
	 */
	public ConfigFile(String configFilePath) {
		this.configFilePath = configFilePath;
		load();		
	}

	/**
	 * This method is called to load (or re-load) the supplied configuration file
	 */
	public void load() {
		// Clearing first makes keys removed from the file disappear on reload. If the read fails,
		// the config is left empty rather than holding the old values.
		configProperties.clear();
		
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(configFilePath);
			configProperties.load(stream);
		} catch (Exception ex) {
			// Errors are printed and not thrown, so a missing file yields an empty config and
			// every lookup returns null.
			ex.printStackTrace();
		} finally {
			if (stream != null) {
				try { stream.close(); } catch (Exception e) {};
			}
		}
	}
	
	/**
	 * Retrieves the value for the specified property (or key)
	 * @param key 			the key to/for the property
	 * @return				a string containing the value for the specified key
	 */
	public String getProperty(String key) {
		return configProperties.getProperty(key);
	}

	/**
	 * Retrieves the value for the specified property (or key)
	 * @param key 			the key to/for the property
	 * @param defaultValue  the default value, which will be used if the key is not found
	 * @return				a string containing the value for the specified key
	 */
	public String getProperty(String key, String defaultValue) {
		// The default is used only when the key is absent. A key present with an empty value
		// returns "".
		return configProperties.getProperty(key, defaultValue);
	}

}
