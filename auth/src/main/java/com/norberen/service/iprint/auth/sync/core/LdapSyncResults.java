/*
 * Records one sync run at a time in a single Spring bean. start clears the six lists and stamps
 * the start time. The sync code then adds DNs through the getters, and completed stamps the end
 * time and outcome before displaySyncSummary logs the counts. If the summary is logged before
 * completed, it uses the previous run's end time or zero, giving a wrong or negative duration.
 */
package com.norberen.service.iprint.auth.sync.core;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * What the running sync did, kept in memory for the log: when it started and ended, whether it
 * succeeded and the DNs it added, modified and deleted.
 */
@Component("ldapSyncResults")
public class LdapSyncResults {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    private long startTime;
    private long endTime;
    private boolean success;

    private final Results addedUsers = new Results();
    private final Results modifiedUsers = new Results();
    private final Results deletedUsers = new Results();
    private final Results addedGroups = new Results();
    private final Results modifiedGroups = new Results();
    private final Results deletedGroups = new Results();

    public void start() {
        // Clearing comes first, so DNs from an earlier run never count in this one.
        clearResults();
        startTime = System.currentTimeMillis();
    }

    public void completed(boolean success) {
        this.success = success;
        endTime = System.currentTimeMillis();
    }

    public void displaySyncSummary() {
        // Only the counts are logged, not the DNs; a start at 1000 and an end at 3500 print "in
        // 2500 ms".
        logger.info("Sync " + (success ? "succeeded" : "failed") + " in " + (endTime - startTime) + " ms."
                + " Users added: " + addedUsers.size() + ", modified: " + modifiedUsers.size()
                + ", deleted: " + deletedUsers.size() + ". Groups added: " + addedGroups.size()
                + ", modified: " + modifiedGroups.size() + ", deleted: " + deletedGroups.size() + ".");
    }

    /**
     * startTime, endTime and success are left as they were; only the lists are emptied.
     */
    public void clearResults() {
        addedUsers.clear();
        modifiedUsers.clear();
        deletedUsers.clear();
        addedGroups.clear();
        modifiedGroups.clear();
        deletedGroups.clear();
    }

    public Results getAddedUsers() {
        return addedUsers;
    }

    public Results getModifiedUsers() {
        return modifiedUsers;
    }

    public Results getDeletedUsers() {
        return deletedUsers;
    }

    public Results getAddedGroups() {
        return addedGroups;
    }

    public Results getModifiedGroups() {
        return modifiedGroups;
    }

    public Results getDeletedGroups() {
        return deletedGroups;
    }

    /**
     * The DNs of the objects one action was done to.
     */
    @SuppressWarnings("serial")
    public static class Results extends ArrayList<String> {
        /**
         * Duplicates are kept, so a DN added twice counts twice in the summary.
         */
        public void addResult(String dn) {
            add(dn);
        }
    }
}
