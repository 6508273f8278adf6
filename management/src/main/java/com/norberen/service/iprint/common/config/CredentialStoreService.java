/*
 * Supplies proxy credentials for the current platform and caches them in the service. On OES they
 * come from OESProxyCredentialProvider and on APPLIANCE from CredStoreUtils; on NONE nothing is
 * looked up. Lookup errors are logged, and when no credentials result a ConfigurationException is
 * thrown. Synchronization keeps concurrent callers from racing on the cached field.
 */
package com.norberen.service.iprint.common.config;

import com.norberen.service.iprint.common.application.PlatformType;
import com.norberen.service.iprint.common.exceptions.ConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service( "credentialStoreService" )
public class CredentialStoreService
{
	protected static Logger logger = LoggerFactory.getLogger( CredentialStoreService.class );

	@Autowired
	private OESProxyCredentialProvider oesProxyCredentialProvider;

	private AppCredential credentials;
	private final AppConfigs appConfigs;

	public CredentialStoreService(AppConfigs appConfigs)
	{
		this.appConfigs = appConfigs;
	}

	public synchronized AppCredential getCredentials(boolean doRefresh) throws ConfigurationException
	{
		try
		{
			// Clearing first forces a fresh lookup; if that lookup fails the method throws rather
			// than returning the old value.
			if ( doRefresh )
			{
				credentials = null;
			}

			if ( credentials == null )
			{
				if ( appConfigs.getCurrentPlatform() == PlatformType.OES )
				{
					credentials = oesProxyCredentialProvider.getOESProxyUserCredentials();
				}
				else if( appConfigs.getCurrentPlatform() == PlatformType.APPLIANCE )
				{
					CredStoreUtils credStoreUtils = CredStoreUtils.getInstance();
					if ( credStoreUtils != null )
					{
						// Null when the credential store loaded no entries, which ends in the
						// exception below.
						credentials = credStoreUtils.getCredStoreCredentials();
					}
				}
			}
		}
		catch( Exception ex )
		{
			logger.error( "Exception while loading proxy credentials: ", ex );
		}

		if ( credentials == null )
		{
			throw new ConfigurationException( "No Proxy Credentials configured" );
		}

		return credentials;
	}

	/**
	 * The no-argument form always refreshes, so it never returns the cached value.
	 */
	public AppCredential getCredentials() throws ConfigurationException
	{
		return getCredentials(true);
	}
}
