/*
 * Reads a classpath properties file once through a lazily created singleton, then uses one of its
 * entries as the path of a platform file whose platform entry selects the PlatformType. Load
 * errors are logged, not thrown, leaving an empty property set. getCurrentPlatform caches the
 * result in a static field, but while that field is still NONE every call reads the platform file
 * again and logs the outcome.
 */
package com.norberen.service.iprint.common.application;

import com.norberen.service.iprint.common.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads Application configurtion properties from property file using a resource stream
 */
public class ApplicationProperties
{
	protected static Logger logger = LoggerFactory.getLogger (ApplicationProperties.class);

	private static final String	APPLICATION_PROPERTY_FILENAME	= "common.application.properties";
	private static final String PLATFORM_CONF_FILE = "platform.conf.filepath";
	private static final String PLATFORM = "platform";

	private static PlatformType currentPlatform = PlatformType.NONE;

	private Properties properties = new Properties();
	private static ApplicationProperties instance;

	public static ApplicationProperties getInstance()
	{
		if ( instance == null )
		{
			instance = new ApplicationProperties();
		}

		return instance;
	}

	private ApplicationProperties()
	{
		load();
	}

	private void load()
	{
		String propertyFileName = APPLICATION_PROPERTY_FILENAME;

		InputStream inputStream = null;

		try
		{
			inputStream =
					getClass().getClassLoader().getResourceAsStream( propertyFileName );

			// A missing resource is turned into an exception only so that the catch below logs it
			// the same way as a read failure.
			if ( inputStream != null )
			{
				properties.load( inputStream );
			}
			else
			{
				throw new FileNotFoundException( "Property file " + propertyFileName + " not found in classpath" );
			}
		}
		catch( Exception ex )
		{
			logger.error( "Exception: ", ex );
		}
		finally
		{
			Utils.closeIOStream( inputStream );
		}
	}

	public PlatformType getCurrentPlatform()
	{
		if ( currentPlatform == PlatformType.NONE )
		{
			try
			{
				// If the key is absent this is null, and new File(null) throws a
				// NullPointerException that the outer catch logs as a platform error.
				String platformConfFile = properties.getProperty( PLATFORM_CONF_FILE );
				File platformFile = new File( platformConfFile );

				if ( platformFile.getAbsoluteFile().exists() == false )
				{
					throw new RuntimeException( "Platform CONF file doesn't exist" );
				}
				else
				{
					Properties platform = new Properties();
					FileInputStream stream = null;
					try
					{
						stream = new FileInputStream( platformFile );
						platform.load( stream );

						String platformType = platform.getProperty( PLATFORM );
						// A missing or unknown value throws, so NONE is kept; for example
						// platform=oes gives OES, while platform=OES fails because matching is
						// case-sensitive.
						currentPlatform = PlatformType.getValueOf( platformType );
					}
					finally
					{
						if ( stream != null )
						{
							try
							{
								stream.close();
							}
							catch( Exception e )
							{
							}
						}
					}
				}
			}
			catch( Exception ex )
			{
				// Keeps NONE, so the next call reads the file again; the same happens when the
				// file really says platform=none.
				currentPlatform = PlatformType.NONE;
				logger.error( "Platform-Exception: " + ex.getMessage() );
			}

			logger.info( "getCurrentPlatform(): Current Platform: " + currentPlatform.toString() );
		}

		return currentPlatform;

	}
}
