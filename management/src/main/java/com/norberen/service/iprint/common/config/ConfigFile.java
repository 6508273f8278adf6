/*
 * Holds a properties file's entries in memory, read from a fixed path at construction and on each
 * later load(). Because load() clears the entries first, a missing or unreadable file leaves the
 * object empty, so lookups return null or the default, and the error is printed rather than
 * thrown.
 */
package com.norberen.service.iprint.common.config;

import java.io.FileInputStream;
import java.util.Properties;

public class ConfigFile
{
	private String configFilePath;
	private Properties configProperties = new Properties();

	public ConfigFile( String configFilePath )
	{
		this.configFilePath = configFilePath;
		load();
	}

	public void load()
	{
		configProperties.clear();

		FileInputStream stream = null;

		try
		{
			stream = new FileInputStream( configFilePath );
			configProperties.load( stream );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		finally
		{
			if( stream != null )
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

	public String getProperty( String key )
	{
		return configProperties.getProperty( key );
	}

	public String getProperty( String key, String defaultValue )
	{
		return configProperties.getProperty( key, defaultValue );
	}
}
