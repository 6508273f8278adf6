package com.norberen.service.iprint.management.security;

import com.norberen.service.iprint.common.GlobalSettings;
import com.norberen.service.iprint.common.config.AppConfigs;
import com.norberen.service.iprint.common.config.AppCredential;
import com.norberen.service.iprint.common.config.ConfigRefresher;
import com.norberen.service.iprint.common.config.CredentialStoreService;
import com.norberen.service.iprint.common.ldap.LdapConfig;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("proxyAdminConfig")
public class ProxyAdminConfig {
    protected static Logger logger = LoggerFactory.getLogger(ProxyAdminConfig.class);
    private final String CONFIG_PREFIX = "config.admin.proxy.";

    private static final String DEFAULT_LDAP_HOSTNAME = "localhost";
    private static final boolean DEFAULT_LDAP_SECURE = true;

    private final CredentialStoreService credentialStoreService;
    private final AppConfigs appConfigs;
    private final LdapConfig proxyConfig;
    private final ConfigRefresher configRefresher;

    private boolean ready;

    public ProxyAdminConfig(AppConfigs appConfigs, CredentialStoreService credentialStoreService) {
        this.appConfigs = appConfigs;
        this.credentialStoreService = credentialStoreService;
        this.proxyConfig = new LdapConfig();
        configRefresher = new ConfigRefresher(this::loadConfigs);
    }

    @PostConstruct
    public void load() {
        reloadConfig();
    }

    /**
     * Reloads resources that have been updated since the last call (as needed).
     * @return this ProxyAdminConfig instance.
     */
    private ProxyAdminConfig reloadConfig() {
        configRefresher.refresh();
        return this;
    }

       /**
     * Indicates if this configuration is ready for use.
     * @return true if configuration is ready; otherwise, false.
     */
    public boolean isReady() {
        return this.ready;
    }

    /**
     * Returns a basic LDAP configuration for the proxy admin user.
     * @return an LdapConfig instance.
     */
    public LdapConfig getProxyConfig() {
        return reloadConfig().proxyConfig;
    }

    /**
     * Returns the proxy user.
     * @return the proxy user.
     */
    public String getProxyUser() {
        return reloadConfig().proxyConfig.getProxyUser();
    }

    /**
     * Returns the proxy password.
     * @return the proxy password.
     */
    public String getProxyPassword() {
        return  reloadConfig().proxyConfig.getProxyPassword();
    }

    /**
     * Load admin configs
     */
    private synchronized void loadConfigs(){
        boolean success = false;
        try{
            String hostname = GlobalSettings.getLocalHostName();

            // set the basic configuration properties
            proxyConfig.setHost(hostname);
            proxyConfig.setSecure(DEFAULT_LDAP_SECURE);

            // load credentials
            loadAppCredentials();

            // Finish up by loading the optional admin configuration settings from the
            // application configs parameters.
            // Note: These will override any of our intelligent defaults if they have
            //       been set.
            proxyConfig.loadFromAppConfig(appConfigs, CONFIG_PREFIX);
            success = true;
        }
        catch(Exception ex){
            logger.error("Exception while loading Admin Configs. Check the configuration.", ex);
        }

        // Mark the configuration load as successful or not
        if(success){
            this.ready = true;
        }
    }

    private synchronized void loadAppCredentials(){
        try{
            AppCredential appCredential = credentialStoreService.getCredentials();
            if (appCredential != null){
                proxyConfig.setProxyUser(appCredential.getUsername());
                proxyConfig.setProxyPassword(appCredential.getPassword());
            }
        }
        catch (Exception ex){
            logger.warn("Exception: loading proxy credentials: " + ex.getMessage());
        }
    }

}
