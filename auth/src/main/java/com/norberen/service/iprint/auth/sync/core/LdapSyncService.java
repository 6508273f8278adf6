package com.norberen.service.iprint.auth.sync.core;

import com.norberen.service.iprint.auth.sync.common.LdapObject;
import com.norberen.service.iprint.auth.sync.config.LdapSyncConfig;
import com.norberen.service.iprint.auth.sync.exceptions.SyncBusyException;
import com.norberen.service.iprint.auth.sync.exceptions.SyncException;
import com.norberen.service.iprint.auth.sync.exceptions.SyncNotEnabledException;
import com.norberen.service.iprint.auth.sync.services.SyncResultsService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Runs one LDAP sync at a time in the background and reports the busy state to the results
 * service.
 */
@Service("ldapSyncService")
public class LdapSyncService {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    LdapSyncConfig ldapSyncConfig;

    @Autowired
    protected RepositoryServiceManager repositoryServiceManager;

    @Autowired
    protected ContainerCoordinator containerCoordinator;

    @Autowired
    UserCoordinator userCoordinator;

    @Autowired
    GroupCoordinator groupCoordinator;

    @Autowired
    protected LdapSyncResults ldapSyncResults;

    @Autowired
    protected SyncResultsService syncResultsService;

    private final ExecutorService executorService = Executors.newFixedThreadPool(2);
    private volatile boolean syncBusy;

    public void setSyncBusy(boolean syncBusy) {
        this.syncBusy = syncBusy;
        this.syncResultsService.setSyncRunning(this.syncBusy);
    }

    public boolean isSyncRunning() {
        return this.syncBusy;
    }

    /**
     * The check and the set happen under one lock, so two concurrent sync() calls cannot both
     * start a run.
     */
    private boolean canSync() {
        boolean canSync = false;
        synchronized(this) {
            if (!syncBusy) {
                setSyncBusy(true);
                canSync = true;
            }
        }
        return canSync;
    }

    public void sync() throws SyncException {

        if (!ldapSyncConfig.isSyncEnabled()) {
            logger.warn("Auth Sync is not enabled.");
            throw new SyncNotEnabledException();
        }

        // Returns as soon as the run is queued. The outcome is reported through the results
        // services, not to the caller.
        if (canSync()) {
            try {
                // Create a Runnable
                Runnable task = this::startSync;
                // submit the task to the executor
                executorService.submit(task);
            } catch (Exception ex) {
                // If the task cannot be queued, the flag is released so later syncs are not
                // blocked forever. The caller is not told.
                setSyncBusy(false);
            }

        } else {
            logger.warn("Auth Sync is busy. Another startSync is in progress.");
            throw new SyncBusyException("Auth Sync is busy. Another startSync is in progress.");
        }
    }

    /**
     * The finally block stops recording, frees memory and then clears the busy flag even if the
     * results handling throws. The flag stays set until the run is recorded, so neither a next run
     * nor a summary read (which marks an in-progress summary failed when no sync runs) writes the
     * summary while this run still saves it.
     */
    private void startSync() {
        boolean isSyncSuccess = false;		// sync result
        try {
            // start timing the sync process
            ldapSyncResults.start();

            // start sync summary:
            syncResultsService.startRecording();

            // do the sync!
            isSyncSuccess = syncUsersAndGroups();

            // log sync summary results:
            ldapSyncResults.completed(isSyncSuccess);

            // logs the sync output in the log file
            ldapSyncResults.displaySyncSummary();
        } finally {
            try {
                // end sync summary:
                syncResultsService.stopRecording(isSyncSuccess);

                // clear the memory
                clearAll();
            } finally {
                // at the end of the sync process, indicate that the service is not
                // busy doing a startSync
                setSyncBusy(false);
            }
        }
    }

    /**
     * Wraps the initialization, the loading of LDAP objects and the processing
     * of the mapping.
     */
    private boolean syncUsersAndGroups() {

        // Any exception is logged and turned into a false result, so startSync always reaches its
        // summary.
        boolean isSyncSuccess = false;		// sync result
        try {
            logger.info("STARTING auth-sync");

            // loads LDAP config and prepares the sync service
            initialize();

            // sync the users
            userCoordinator.doSync();

            // sync the groups and their membership
            groupCoordinator.doSync();

            isSyncSuccess = true;
            logger.info("auth-sync FINISHED.");
        } catch (Exception ex) {
            isSyncSuccess = false;
            System.out.println("Console Exception: " + ex.getMessage());
            logger.error("Final startSync Exception:", ex);
        }
        return isSyncSuccess;
    }

    /*
     * Loads the configuration and prepares the coordinators
     * and their loaded objects for a sync run.
     */
    private void initialize() {

        logger.info("Preparing for the Ldap startSync...");

        // Drops anything left from a previous run before loading fresh data.
        clearAll();

        /*
         *  loads the sync configuration
         */
        ldapSyncConfig.load();

        /*
         * initializes the repository service
         */
        repositoryServiceManager.init();

        userCoordinator.init();
        groupCoordinator.init();

        // Containers are loaded first because member lookups fall back to containerCoordinator.
        // The user map is handed over only after the users are loaded.
        containerCoordinator.load();
        userCoordinator.loadObjects();
        groupCoordinator.loadObjects();
        groupCoordinator.setDnUsers(userCoordinator.dnUsers);

        logger.info("Sync service initialized for the startSync run...");
    }

    /**
     * Releases the data held by the results, the coordinators and the LDAP objects.
     */
    private void clearAll() {

        ldapSyncResults.clearResults();
        containerCoordinator.clear();
        userCoordinator.clear();
        groupCoordinator.clear();

        LdapObject.reset();
    }

}
