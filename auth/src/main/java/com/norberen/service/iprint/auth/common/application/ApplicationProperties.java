/*
 * Loads common.application.properties from the classpath once, through a lazily created singleton.
 * Its platform.conf.filepath entry names a second properties file, whose platform key selects the
 * PlatformType. The constructor loads the classpath file, and getCurrentPlatform reads the
 * platform file on demand and caches the result in a static field.
 */
package com.norberen.service.iprint.auth.common.application;

import com.norberen.service.iprint.auth.common.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class used to load the properties from the <code>common.application.properties</code>
 * file and determine the current platform from the platform configuration file named there.
 * Provide the static method {@code getInstance()} to receive the singleton instance of the class
 */
public class ApplicationProperties {
	protected static Logger logger = LoggerFactory.getLogger(ApplicationProperties.class);

	private static final String APPLICATION_PROPERTY_FILENAME = "common.application.properties";

	private static final String PLATFORM_CONF_FILE  = "platform.conf.filepath";

	private static final String PLATFORM = "platform";

	private static PlatformType currentPlatform = PlatformType.NONE;

	private Properties properties = new Properties();

	private static ApplicationProperties instance;

	public static ApplicationProperties getInstance() {
		if (instance == null) {
			instance = new ApplicationProperties();
		}
		return instance;
	}

	private ApplicationProperties() {
		load();
	}

	/**
	 * This method is called to load the supplied configuration file from the classpath
	 */
	private void load() {
		String propertyFileName = APPLICATION_PROPERTY_FILENAME;
		InputStream inputStream = null;
		try {
			inputStream = getClass().getClassLoader().getResourceAsStream(propertyFileName);
			// getResourceAsStream returns null rather than throwing when the resource is absent,
			// so this turns that case into an exception that the catch below logs, and the
			// properties stay empty.
			if (inputStream == null) {
				throw new FileNotFoundException("Property file " + propertyFileName + " not found in classpath");
			}
			properties.load(inputStream);
		} catch (Exception ex) {
			logger.error("Exception: ", ex);
		} finally {
			Utils.closeIOStream(inputStream);
		}
	}

	public PlatformType getCurrentPlatform() {
		// NONE also marks "not yet read", so a failed lookup leaves it NONE and the file is read
		// again on the next call.
		if (currentPlatform == PlatformType.NONE) {
			try {
				String platformConfFile = properties.getProperty(PLATFORM_CONF_FILE);
				// A missing platform.conf.filepath key gives null here, and new File(null) throws
				// NullPointerException, which the outer catch turns into NONE.
				File platformFile = new File(platformConfFile);
				if (!platformFile.getAbsoluteFile().exists()) {
					throw new RuntimeException("Platform CONF file doesn't exist");
				}
				Properties platform = new Properties();
				FileInputStream stream = null;
				try {
					stream = new FileInputStream(platformFile);
					platform.load(stream);
					String platformType = platform.getProperty(PLATFORM);
					// getValueOf throws for a missing or unknown platform value, which also ends
					// in NONE.
					currentPlatform = PlatformType.getValueOf(platformType);
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (Exception e) {}
					}
				}
			} catch (Exception ex) {
				currentPlatform = PlatformType.NONE;
				logger.error("Platform-Exception: " + ex.getMessage());
			}
			logger.info("getCurrentPlatform(): Current Platform: " + currentPlatform.toString());
		}
		return currentPlatform;
	}
}
