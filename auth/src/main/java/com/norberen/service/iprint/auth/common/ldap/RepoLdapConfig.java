/*
 * Holds the connection settings for the repository LDAP directory and fills them at bean start-up.
 * It loads proxy credentials, sets a localhost host, picks a secure flag by platform and applies
 * an optional configured URL, then opens a test connection through LdapHelper. A connection with a
 * socket factory forces the secure flag on, and only a non-null connection marks the config ready.
 * loadCredentials can run again later: once the config is ready, credentials that still connect
 * are kept and any others are reloaded. Both loaders are synchronized on the instance.
 */
package com.norberen.service.iprint.auth.common.ldap;

import com.norberen.service.iprint.auth.common.application.PlatformType;
import com.norberen.service.iprint.auth.common.config.AppConfigs;
import com.norberen.service.iprint.auth.common.config.AppCredential;
import com.norberen.service.iprint.auth.common.config.CredentialStoreService;
import com.norberen.service.iprint.auth.common.util.Validator;
import com.novell.ldap.LDAPConnection;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("repoLdapConfig")
class RepoLdapConfig extends LdapConfig {

    protected static Logger logger = LoggerFactory.getLogger(RepoLdapConfig.class);

    private static final String CONFIG_REPO_HOST_URL = "config.RepositoryLdapUrl";

    private static final String CONFIG_REPO_USER = "config.RepositoryUser";
    private static final String CONFIG_REPO_PASSWORD = "config.RepositoryPassword";


    private static final String DEFAULT_REPO_LDAP_HOSTNAME = "localhost";
    private static final boolean DEFAULT_REPO_LDAP_SECURE = true;

    CredentialStoreService credentialStoreService;
    private final AppConfigs appConfigs;
    private boolean ready;
    private int retryLoad = 0;
    public RepoLdapConfig(AppConfigs appConfigs, CredentialStoreService credentialStoreService) {
        this.appConfigs = appConfigs;
        this.credentialStoreService = credentialStoreService;
    }

    @PostConstruct
    synchronized public void load() {

        // success becomes true only after a non-null connection, so any exception on the way
        // leaves ready unchanged.
        boolean success = false;
        LDAPConnection ldapConnection = null;
        try {
            // Credentials are loaded before host and security are set; on the first call ready is
            // false, so the store and config values are always read.
            loadCredentials();


            setHost(DEFAULT_REPO_LDAP_HOSTNAME);
            setSecure(DEFAULT_REPO_LDAP_SECURE);
            // Appliances start with the secure flag off, but the configured URL or an SSL
            // connection below can still change it.
            if (appConfigs.getCurrentPlatform() == PlatformType.APPLIANCE){
                setSecure(false);
            }
            String configUrl = appConfigs.getProperty(CONFIG_REPO_HOST_URL);
            if (Validator.isNotNull(configUrl)) {
                try{
                    // A failure here is only logged, and loading goes on with the settings already
                    // in place.
                    configureUrl(configUrl);
                }catch (Exception ex){
                    logger.warn("Exception: Wrong url config"+ex.getMessage());
                }
            }
            ldapConnection = LdapHelper.getLdapConnection(this);
            if (ldapConnection != null) {
                // A non-null socket factory is taken as an SSL link, so the secure flag is turned
                // on to match, even on an appliance.
                if (ldapConnection.getSocketFactory() != null) {
                    // If connected to SSL, make sure config is akin to it

                    if (!isSecure()) {
                        setSecure(true);
                        logger.info("loadRepoDetails(): repoLdapConfig changed to SECURED");
                        LdapHelper.disconnect(ldapConnection);
                    }
                }
                success = true;
            } else if (ldapConnection == null) {
                logger.error("loadRepoDetails(): LDAPRepo connection failed due to authentication failed");
                // This exception is caught by the RuntimeException handler below, so it is only
                // logged and ready stays false.
                throw new RuntimeException("LDAPRepo connection failed due to authentication failed");
            }


        }catch (RuntimeException ex) {
            logger.error("Exception while loading Repo (local eDir) config.", ex);
        } catch (Exception ex) {
            logger.error("Exception while loading Repo (local eDir) config. Check the configuration.", ex);
        }


        if (success) {
            this.ready = true;
        }
    }

    public synchronized void loadCredentials() {
        // When already ready, a test connect decides: success keeps the current credentials and
        // returns early, while an exception falls through and reloads them.
        if (isReady()) {
            try {
                LDAPConnection ldapConnection = LdapHelper.getLdapConnection(this);
                LdapHelper.disconnect(ldapConnection);
                return;
            }catch (Exception ex){
                logger.info("Current repo credentials are Invalid. Need to refresh."+" ["+ex.getMessage()+"]");
            }
        }

        try {
            // A failure or null from the store is only logged; the config properties below are
            // still applied.
            AppCredential appCredential = credentialStoreService.getCredentials();
            if (appCredential!=null) {
                setProxyUser(appCredential.getUsername());
                setProxyPassword(appCredential.getPassword());
            }
        } catch (Exception ex) {
            logger.warn("Exception: loading proxy credentials: " + ex.getMessage());
        }

        // The config properties are applied after the store lookup, so they replace any values the
        // store supplied.
        setProxyUser(appConfigs.getProperty(CONFIG_REPO_USER));
        setProxyPassword(appConfigs.getProperty(CONFIG_REPO_PASSWORD));
    }

    /**
     * ready is set only by a successful load, and no code here clears it.
     */
    public boolean isReady() {
        return ready;
    }
}
