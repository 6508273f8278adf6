/*
 * Supplies the proxy credentials for the current platform and caches them in a field guarded by
 * the synchronized getCredentials. On OES they come from OESProxyCredentialProvider, and on the
 * appliance from the CredStoreUtils credential file. On any other platform none are loaded.
 */
package com.norberen.service.iprint.auth.common.config;

import com.norberen.service.iprint.auth.common.application.PlatformType;
import com.norberen.service.iprint.auth.common.exceptions.ConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service(value = "credentialStoreService")
public class CredentialStoreService {

    protected static Logger logger = LoggerFactory.getLogger(CredentialStoreService.class);

    private final OESProxyCredentialProvider oesProxyCredentialProvider;
	
    private AppCredential credentials;

	private final AppConfigs appConfigs;

	public CredentialStoreService(AppConfigs appConfigs, OESProxyCredentialProvider oesProxyCredentialProvider) {
		this.appConfigs = appConfigs;
		this.oesProxyCredentialProvider = oesProxyCredentialProvider;
	}

	public synchronized AppCredential getCredentials(boolean doRefresh) throws ConfigurationException {
		try{
			
			/*
			 * If operation mode is REFRESH, we set the 'credentials' to NULL so that they are reloaded in the
			 * following code.
			 */
			if (doRefresh) {
				// Clearing the cache forces the branch below to fetch again; the no-argument
				// overload always passes true, so it never reuses the cache.
				this.credentials = null;
			}
			
			if (credentials == null) {
				if (appConfigs.getCurrentPlatform() == PlatformType.OES) {
					credentials = oesProxyCredentialProvider.getOESProxyUserCredentials();
				} else if (appConfigs.getCurrentPlatform() == PlatformType.APPLIANCE) {
					CredStoreUtils credStoreUtils = CredStoreUtils.getInstance();
					if (credStoreUtils != null) {
						credentials = credStoreUtils.getCredStoreCredentials();
					}
				}
			}
		}catch (Exception ex) {
			// A failed fetch is only logged. If it leaves credentials null, for example on the
			// NONE platform or with an empty credential store, the caller gets
			// ConfigurationException.
			logger.error("Exception while loading proxy credentials: ", ex);
		}
		if (credentials != null) {
			return credentials;
		}else {
			throw new ConfigurationException("No Proxy Credentials configured");
		}
	}

	public AppCredential getCredentials() throws ConfigurationException {
		return getCredentials(true);
	}

}
