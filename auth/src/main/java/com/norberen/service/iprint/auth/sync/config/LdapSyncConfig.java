/*
 * Decides whether directory sync is on for the current platform. When it is on, loads the
 * directory connection settings from the DirectoryServer records that
 * DirectoryConfigurationService returns, and loads the local repository's URL and proxy
 * credentials. Spring calls load(AppConfigs) after construction, which reloads AppConfigs first so
 * the platform and properties are current before isSyncEnabled() reads them. load() repeats the
 * same steps with the injected AppConfigs. Callers then read the connection list, repository
 * details and schedule flags through getters; if sync was off at every load, the list stays null
 * and the map stays empty.
 */
package com.norberen.service.iprint.auth.sync.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norberen.service.iprint.auth.common.application.PlatformType;
import com.norberen.service.iprint.auth.common.config.AppConfigs;
import com.norberen.service.iprint.auth.common.ldap.LdapConfig;
import com.norberen.service.iprint.auth.common.ldap.LocalLdapRepo;
import com.norberen.service.iprint.auth.common.util.Validator;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryServer;
import com.norberen.service.iprint.auth.sync.services.DirectoryConfigurationService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Represents the sync configurations.
 *
 */
@Component("ldapSyncConfig")
public class LdapSyncConfig {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    private static final boolean DEFAULT_SYNC_ENABLED = false;
    private static final String CONFIG_SYNC_ENABLED = "config.sync.enabled";

    /**
     * The conf directory path ends with the separator, so the file name is appended as it is.
     */
    private final String LDAP_CONFIGS_JSON = AppConfigs.CONF_DIR_PATH + "LdapConfigs.json";

    private final AppConfigs appConfigs;
    private final LocalLdapRepo localLdapRepo;
    private final DirectoryConfigurationService directoryConfigurationService;

    /**
     * Overwritten by each isSyncEnabled() call.
     */
    private boolean syncEnabled = DEFAULT_SYNC_ENABLED;

    /**
     * Null until a load runs with sync enabled; each DB load replaces it with a new list.
     */
    private List<LdapConnectionConfig> ldapConnectionConfigs;

    private LdapScheduleConfig ldapScheduleConfig = new LdapScheduleConfig();

    /**
     * Holds the keys ldapUrl, userName and passWord once loadRepoDetails() has run.
     */
    private Map<String, String> repoDetails = new HashMap<>();

    public LdapSyncConfig(final AppConfigs appConfigs, final LocalLdapRepo localLdapRepo,
                          final DirectoryConfigurationService directoryConfigurationService) {
        this.appConfigs = appConfigs;
        this.localLdapRepo = localLdapRepo;
        this.directoryConfigurationService = directoryConfigurationService;
    }

    @Autowired
    public void load(final AppConfigs appConfigs) {
        appConfigs.load();
        if (isSyncEnabled()) {
            loadLdapConfigs();
            loadRepoDetails();
        } else {
            logger.info("load(): Sync is disabled");
        }
    }

    public void load() {
        load(appConfigs);
    }

    /**
     * Recomputed on every call from the current platform. APPLIANCE gives true and OES gives
     * false. NONE reads config.sync.enabled, giving false unless the property parses as true, for
     * example "TRUE" gives true and "yes" gives false. Any other platform gives false.
     */
    public boolean isSyncEnabled() {

        boolean enabled = false;

        // Appliance - Sync is ON by default
        if (appConfigs.getCurrentPlatform() == PlatformType.APPLIANCE) {
            enabled = true;
        }

        // OES - Sync is OFF by default
        else if (appConfigs.getCurrentPlatform() == PlatformType.OES) {
            enabled = false;
        }

        // External container - Check the config. Default is OFF
        else if (appConfigs.getCurrentPlatform() == PlatformType.NONE) {
            String enabledStr = appConfigs.getProperty(CONFIG_SYNC_ENABLED, Boolean.toString(DEFAULT_SYNC_ENABLED));
            enabled = Boolean.parseBoolean(enabledStr);
        }

        syncEnabled = enabled;
        return syncEnabled;
    }


    /**
     * Any failure from the DB load is rethrown as a RuntimeException carrying only a message.
     */
    private void loadLdapConfigs() {
        try {
            loadLdapConfigsFromDB();
        } catch (Exception ex) {
            throw new RuntimeException("Unable to load Ldap Configs");
        }
    }

    /**
     * The field is replaced only after the server query returns. If building a
     * LdapConnectionConfig throws partway, the new list keeps the entries added so far, and the
     * exception is logged and rethrown.
     */
    private void loadLdapConfigsFromDB() {
        try {
            List<DirectoryServer> servers = directoryConfigurationService.getDirectoryServers();
            this.ldapConnectionConfigs = new ArrayList<>();
            for (DirectoryServer server : servers) {
                LdapConnectionConfig connectionConfig = new LdapConnectionConfig(server);
                this.ldapConnectionConfigs.add(connectionConfig);
            }
        } catch (Exception ex) {
            logger.error("Exception while loading config from DB.", ex);
            throw ex;
        }
    }

    private void loadLdapConfigsFromJson() {
        logger.info("Try loading from Json");
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            this.ldapConnectionConfigs =
                    objectMapper.readValue(new File(LDAP_CONFIGS_JSON), new TypeReference<List<LdapConnectionConfig>>() {});
        } catch (Exception ex) {
            logger.error("Exception while loading config from Json.", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Clears the map and refills it from the local repository's LdapConfig. Throws
     * NullPointerException if Validator reports the URL, proxy user or proxy password as empty;
     * the filled map stays in place even then.
     */
    private void loadRepoDetails() {
        LdapConfig repoLdapConfig = getRepoLdapConfig();
        repoDetails.clear();
        repoDetails.put("ldapUrl", repoLdapConfig.getUrl());
        repoDetails.put("userName", repoLdapConfig.getProxyUser());
        repoDetails.put("passWord", repoLdapConfig.getProxyPassword());
        if (Validator.isEmptyString(repoDetails.get("ldapUrl")) ||
                Validator.isEmptyString(repoDetails.get("userName")) ||
                Validator.isEmptyString(repoDetails.get("passWord"))) {
            throw new NullPointerException("Repository details empty");
        }
    }

    public LdapConfig getRepoLdapConfig() {
        return localLdapRepo.getLdapConfig();
    }

    /**
     * Returns the map itself rather than a copy, so callers see later reloads, and changes they
     * make land in this bean.
     */
    public Map getRepoDetails() {
        return repoDetails;
    }

    /**
     * Null if sync was disabled at every load.
     */
    public List<LdapConnectionConfig> getLdapConnectionConfigs() {
        return ldapConnectionConfigs;
    }

    /**
     * The same defaults object created with this bean; nothing in this class replaces it.
     */
    public LdapScheduleConfig getLdapScheduleConfig() {
        return ldapScheduleConfig;
    }
}
