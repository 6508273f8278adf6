package com.norberen.service.iprint.auth.common.config;

import com.norberen.service.iprint.auth.common.application.ApplicationProperties;
import com.norberen.service.iprint.auth.common.application.PlatformType;
import com.norberen.service.iprint.auth.common.util.Validator;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.system.ApplicationHome;

/**
 * This class manages the application configuration and settings.
 * This class is a singleton and provides getInstance() to access the singleton instance.
 * 
 * The information in the configuration file and applications properties/settings is loaded into this instance.
 * The config is a flat text file provided as key=value pairs. 
 * 
 */
public class AppConfigs {
	protected static Logger logger = LoggerFactory.getLogger(AppConfigs.class);
	
	/**
	 * Read from the JVM, so it is "/" on Linux and "\" on Windows.
	 */
	public static final String FILE_PATH_SEPARATOR = System.getProperty("file.separator");
	// Configuration and application properties file path
	private static String APP_HOME_DIR = getAppHomeDir();

	private static String LOGGER_CONF_FILE              = "log4j2.properties";		// Logger (log4j2) configuration file
	private static String APP_CONF_FILE 				= "authService.conf";
	
	//Various keys
	private static final String CONFIG_LOCAL_KEYSTORE			= "config.LocalKeyStore";
	private static final String CONFIG_ORIENT_DB_URL			= "config.OrientDBUrl";
	private static final String CONFIG_CERTIFICATE_TRUST_ALL	= "config.certificate.TrustAll";
	
	//Various Constants
	private static final String OS_NAME_KEY						= "os.name";
	private static final String WINDOWS							= "windows";
	private static final String ETC							    = "etc";
	
	// Paths on appliance (installable)
	private static final String APPLIANCE_CONF_DIR_PATH 		= "/etc/opt/novell/iprintauth/conf/";
	
	// Paths on dev machine (debugging)
	private static final String DEV_DEBUG_CONF_DIR_PATH 		= APP_HOME_DIR + FILE_PATH_SEPARATOR + ETC + FILE_PATH_SEPARATOR;
	
	// This value is used in other Utils
	public static final String CONF_DIR_PATH 		= getConfDirPath(); 
		

	private ConfigFile configFile;

	private static final String ORIENT_DB_URL_LOCAL 	= "remote:localhost/iprintauth";		// local
	
	private PlatformType currentPlatform;
	
	private String orientDBAuthUrl;
	
	private boolean isTrustAllCertificates;
	
	private ApplicationProperties applicationProperties;

	private static AppConfigs instance;
	

    
	/**
	 * Gives the singleton instance of the application config and settings
	 * @return an instance of the app configuration
	 */
	public static AppConfigs getInstance() {
		// Created lazily. The constructor loads ApplicationProperties first, then the config file.
		if (instance == null) {
			instance = new AppConfigs();
		}
		return instance;
	}
	
	/**
	 * Constructs an application configuration object with default values 
	 */
	private AppConfigs() {
		this.applicationProperties = ApplicationProperties.getInstance();
		load();
	}

	/**
	 * Loads the application configuration and settings from  the configuration file
	 * 		
	 */
	public void load() {
		// A reload cannot change the platform, because ApplicationProperties keeps it once
		// resolved and only retries while it is NONE.
		this.currentPlatform = applicationProperties.getCurrentPlatform();
		if (configFile == null) {
			// The first call builds ConfigFile, which reads the file in its constructor. Later
			// calls reuse it and re-read the file.
			configFile = new ConfigFile(getConfFile());
		} else {
			configFile.load();
		}
		this.orientDBAuthUrl = getProperty(CONFIG_ORIENT_DB_URL);
		
		// When Validator.isNull reports no configured URL, the local server URL is used.
		if(Validator.isNull(this.orientDBAuthUrl)){
			this.orientDBAuthUrl = ORIENT_DB_URL_LOCAL;
		}

		// parseBoolean gives true only for "true", ignoring case. A missing key or any other text
		// gives false.
		this.isTrustAllCertificates = Boolean.parseBoolean(getProperty(CONFIG_CERTIFICATE_TRUST_ALL));
		
	}
	
	/**
	 * @return the currentPlatform (OES or Appliance)
	 */
	public PlatformType getCurrentPlatform() {
		return currentPlatform;
	}
	
	/**
	 * @return the Orient DB URL
	 */
	public String getOrientDBAuthUrl(){
		return this.orientDBAuthUrl;
	}

	private static String getConfDirPath(){
		String confDirPath = "";
		
		//Running on Windows (Debugging)
		if ( System.getProperty(OS_NAME_KEY).toLowerCase().contains(WINDOWS) ) {
			confDirPath	= DEV_DEBUG_CONF_DIR_PATH;
		} else {
			//Running on appliance (Production)
			confDirPath	= APPLIANCE_CONF_DIR_PATH;
		}
		return confDirPath;
	}
	/**
	 * @return the application configuration file path based on the executing environment (Windows Dev or appliance)
	 */
	public static String getConfFile() {
		String	appConfFilePath	= "";
		
		//Running on Windows (Debugging)
		if ( System.getProperty(OS_NAME_KEY).toLowerCase().contains(WINDOWS) ) {
			appConfFilePath	= DEV_DEBUG_CONF_DIR_PATH + APP_CONF_FILE;
		} else {
			//Running on appliance (Production)
			appConfFilePath	= APPLIANCE_CONF_DIR_PATH + APP_CONF_FILE;
		}
		
		return appConfFilePath;
	}

	/**
	 * @return the application log configuration file path based on the executing environment (Windows Dev or appliance)
	 */
	public static String getLoggerConfFile() {
		String loggerFile	= "";
		
		//Running on Windows (Debugging)
		if ( System.getProperty(OS_NAME_KEY).toLowerCase().contains(WINDOWS) ) {
			loggerFile	= DEV_DEBUG_CONF_DIR_PATH + LOGGER_CONF_FILE;
		} else {
			//Running on appliance (Production)
			loggerFile	= APPLIANCE_CONF_DIR_PATH + LOGGER_CONF_FILE;
		}
		
		return loggerFile;
	}
	
	public String getProperty(String key) {
		if (configFile != null) {
			return configFile.getProperty(key);
		}
		return null;
	}	
	
	public String getProperty(String key, String defaultValue) {
		if (configFile != null) {
			return configFile.getProperty(key, defaultValue);
		}
		// Returns null, not defaultValue, when configFile is null.
		return null;
	}
	
	public boolean isTrustAllCertificates() {
		return this.isTrustAllCertificates;
	}
	/**
	 * @return the local keystore path defined in the config file
	 */
	public String getLocalKeyStorePath() {
		// Unlike getProperty, this does not check configFile for null. It returns null when the
		// key is absent.
		return configFile.getProperty(CONFIG_LOCAL_KEYSTORE);
	}
	
	public static String getAppHomeDir(){
		// Spring Boot resolves this to the directory of the running application's jar.
		ApplicationHome home = new ApplicationHome();
		File appJarDir = home.getDir();
		return appJarDir.getAbsolutePath();
	}
	
	/**
	 * Loads the logger (log4j2) configuration file
	 */
	public static void configureLogger() {
		String log4jPropertiesFile = AppConfigs.getLoggerConfFile();
		// The config is applied only if it is a regular file. Otherwise, or on any exception,
		// log4j2 keeps its current configuration.
		if (new File(log4jPropertiesFile).isFile()) {
			try {
				LoggerContext context = (LoggerContext)LogManager.getContext(false);
				File file = new File(log4jPropertiesFile);
				context.setConfigLocation(file.toURI());
				logger.info("Logger config file found. Configured from it.");
			} catch (Exception e) {
				// Logger configuration is optional; keep the default configuration
			}
		}	
	}	
}
