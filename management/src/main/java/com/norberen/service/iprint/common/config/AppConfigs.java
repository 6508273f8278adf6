/*
 * Loads the service's configuration file from a directory chosen by operating system and exposes
 * its properties, together with values derived at load time: the platform, a database URL with a
 * local default, and a trust-all-certificates flag. The directory is the application home's etc
 * folder when os.name contains windows, and a fixed absolute path otherwise; the same test picks
 * the logging configuration file. One lazily created instance is shared, and load() can be called
 * again to re-read the same file in place.
 */
package com.norberen.service.iprint.common.config;

import com.norberen.service.iprint.common.application.ApplicationProperties;
import com.norberen.service.iprint.common.application.PlatformType;
import com.norberen.service.iprint.common.util.Validator;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.system.ApplicationHome;

public class AppConfigs
{
	protected static Logger logger = LoggerFactory.getLogger( AppConfigs.class );

	public static final String FILE_PATH_SEPARATOR = System.getProperty( "file.separator" );

	/**
	 * Must stay above DEV_DEBUG_CONF_DIR_PATH, which reads it during class initialization; placed
	 * lower, it would still be null there and the path would begin with the text null.
	 */
	private static String APP_HOME_DIR = getAppHomeDir();

	private static String LOGGER_CONF_FILE = "log4j2.properties";
	private static String APP_CONF_FILE = "iprint-management.conf";

	private static final String CONFIG_LOCAL_KEYSTORE = "config.LocalKeyStore";
	private static final String CONFIG_ORIENT_DB_URL = "config.OrientDBUrl";
	private static final String CONFIG_CERTIFICATE_TRUST_ALL = "config.certificate.TrustAll";

	private static final String OS_NAME_KEY = "os.name";

	private static final String WINDOWS = "windows";

	private static final String ETC = "etc";

	private static final String APPLIANCE_CONF_DIR_PATH = "/etc/opt/novell/iprint-management/conf/";
	/**
	 * With an application home of C:\app on Windows this is C:\app\etc\.
	 */
	private static final String DEV_DEBUG_CONF_DIR_PATH = APP_HOME_DIR + FILE_PATH_SEPARATOR + ETC + FILE_PATH_SEPARATOR;

	/**
	 * Declared after both paths it chooses between, because static fields initialize in textual
	 * order.
	 */
	public static final String CONF_DIR_PATH = getConfDirPath();

	private ConfigFile configFile;
	private static final String ORIENT_DB_URL_LOCAL = "remote:localhost/iprintmanage";

	private PlatformType currentPlatform;
	private String orientDBAuthUrl;

	private boolean isTrustAllCertificates;

	/**
	 * Field initializers run before the constructor body, so this is ready when load() asks it for
	 * the platform.
	 */
	private ApplicationProperties applicationProperties = ApplicationProperties.getInstance();
	private static AppConfigs instance;

	public static AppConfigs getInstance()
	{
		if ( instance == null )
		{
			instance = new AppConfigs();
		}

		return instance;
	}

	private AppConfigs()
	{
		load();
	}

	public void load()
	{
		this.currentPlatform = applicationProperties.getCurrentPlatform();

		// The first load builds the ConfigFile, which reads the file in its constructor; later
		// loads reuse it and re-read in place, so the file path is fixed at first load.
		if ( configFile == null )
		{
			configFile = new ConfigFile( getConfFile() );
		}
		else
		{
			configFile.load();
		}

		orientDBAuthUrl = getProperty( CONFIG_ORIENT_DB_URL );

		// Uses ORIENT_DB_URL_LOCAL whenever Validator.isNull rejects the configured value.
		if( Validator.isNull( orientDBAuthUrl ) )
		{
			orientDBAuthUrl = ORIENT_DB_URL_LOCAL;
		}

		// parseBoolean gives true only for true in any letter case; null, empty or other text such
		// as yes gives false.
		isTrustAllCertificates = Boolean.parseBoolean( getProperty( CONFIG_CERTIFICATE_TRUST_ALL ) );
	}

	public PlatformType getCurrentPlatform()
	{
		return currentPlatform;
	}

	public String getOrientDBAuthUrl()
	{
		return orientDBAuthUrl;
	}

	private static String getConfDirPath()
	{
		// os.name such as Windows 10 is lowercased to windows 10, which contains windows; a value
		// such as Linux selects the fixed path.
		if( System.getProperty( OS_NAME_KEY ).toLowerCase().contains( WINDOWS ) )
		{
			return DEV_DEBUG_CONF_DIR_PATH;
		}
		else
		{
			return APPLIANCE_CONF_DIR_PATH;
		}
	}

	public static String getConfFile()
	{
		if( System.getProperty( OS_NAME_KEY ).toLowerCase().contains( WINDOWS ) )
		{
			return DEV_DEBUG_CONF_DIR_PATH + APP_CONF_FILE;
		}
		else
		{
			return APPLIANCE_CONF_DIR_PATH + APP_CONF_FILE;
		}
	}

	public static String getLoggerConfFile()
	{
		if( System.getProperty( OS_NAME_KEY ).toLowerCase().contains( WINDOWS ) )
		{
			return DEV_DEBUG_CONF_DIR_PATH + LOGGER_CONF_FILE;
		}
		else
		{
			return APPLIANCE_CONF_DIR_PATH + LOGGER_CONF_FILE;
		}
	}

	public String getProperty( String key )
	{
		if ( configFile != null )
			return configFile.getProperty( key );
		else
			return null;
	}

	/**
	 * The default applies only once a ConfigFile exists; without one the result is null, not
	 * defaultValue.
	 */
	public String getProperty( String key, String defaultValue )
	{
		if ( configFile != null )
			return configFile.getProperty( key, defaultValue );
		else
			return null;
	}

	public boolean isTrustAllCertificates()
	{
		return isTrustAllCertificates;
	}

	public String getLocalKeyStorePath()
	{
		return configFile.getProperty( CONFIG_LOCAL_KEYSTORE );
	}

	public static String getAppHomeDir()
	{
		// ApplicationHome resolves the directory that holds the application's jar or classes.
		ApplicationHome home = new ApplicationHome();
		File appJarDir = home.getDir();

		return appJarDir.getAbsolutePath();
	}

	/**
	 * Reconfigures Log4j 2 from the logging file only when it exists as a regular file; otherwise
	 * the current logging setup stays. The cast to the core LoggerContext assumes Log4j 2 core is
	 * the backend, and any failure is caught and logged.
	 */
	public static void configureLogger()
	{
		String log4jPropertiesFile = getLoggerConfFile();
		if ( new File( log4jPropertiesFile ).isFile() )
		{
			try
			{
				LoggerContext context = (LoggerContext)LogManager.getContext( false );
				File file = new File( log4jPropertiesFile );
				context.setConfigLocation( file.toURI() );
				logger.info( "Logger config file found. Configured from it." );
			}
			catch( Exception ex )
			{
				logger.error( "Exception: AppConfigs::configureLogger(): ", ex );
			}
		}
	}
}
