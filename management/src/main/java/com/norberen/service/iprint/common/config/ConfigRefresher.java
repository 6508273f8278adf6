/*
 * Limits a reload callback: refresh() runs it only when 300 seconds have passed since the last
 * successful run ended, measured in whole epoch seconds. configCheckTime starts at 0, so the first
 * call always runs it.
 */
package com.norberen.service.iprint.common.config;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigRefresher
{
	private Logger logger = LoggerFactory.getLogger( ConfigRefresher.class );
	private Long CONFIG_CHECK_INTERVAL = 300l;
	private Long configCheckTime = 0l;
	Runnable configLoader;

	public ConfigRefresher( Runnable configLoader )
	{
		this.configLoader = configLoader;
	}

	public void refresh()
	{
		try
		{
			Long nowTime = (new Date().getTime() ) / 1000;

			if ( nowTime >= configCheckTime + CONFIG_CHECK_INTERVAL )
			{
				configLoader.run();
				// Recorded only after a successful run, so an exception leaves the old time and
				// the next call tries again.
				configCheckTime = (new Date().getTime()) / 1000;
			}
		}
		catch ( Exception ex )
		{
			logger.warn("Exception: refreshing repo credentials" + ex.getMessage() );
		}
	}
}
