package com.norberen.service.iprint.auth.sync.services;

import com.norberen.service.iprint.auth.sync.persistence.model.SyncAction;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncActionSummary;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncErrorInformation;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncObject;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncObjectType;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncSummary;
import com.norberen.service.iprint.auth.sync.persistence.repository.SyncObjectRepository;
import com.norberen.service.iprint.auth.sync.persistence.repository.SyncSummaryRepository;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Synchronization results service
 * - stores the sync status and sync results through the sync repositories
 * - operates with SyncSummary and SyncObject domain objects
 */
@Service
public class SyncResultsService {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    // current sync id
    private Integer syncId = 1;

    // current sync statistics
    private Long usersAdded = 0L;
    private Long usersDeleted = 0L;
    private Long usersModified = 0L;
    private Long groupsAdded = 0L;
    private Long groupsModified = 0L;
    private Long groupsDeleted = 0L;

    /**
     * Number of objects recorded since the last flush. Between calls it stays between 0 and 49.
     */
    private int counter = 0;

    /**
     * Set from outside through setSyncRunning. getSyncSummary uses it to spot stale in-progress
     * summaries.
     */
    private volatile boolean isSyncRunning = false;

    @Autowired
    SyncSummaryRepository syncSummaryRepository;
    @Autowired
    SyncObjectRepository syncObjectRepository;

    /**
     * Returns the sync summary
     * @return sync summary
     */
    public SyncSummary getSyncSummary() {
        SyncSummary summary = syncSummaryRepository.findLatest();

        // A persisted in-progress flag while this instance has no sync running means the run ended
        // without stopRecording, so it is saved as a failed, finished run before being returned.
        if (summary != null && summary.getSyncInProgress() && !isSyncRunning()) {
            summary.setSuccessfull(false);
            summary.setSyncInProgress(false);
            syncSummaryRepository.save(summary);
        }

        return summary;
    }
    /**
     * Returns the sync results for a given page and given page size
     * @param index page index.
     * @param limit page size.
     * @return list of sync objects
     */
    public List<SyncObject> getSyncResults(Long index, Integer limit) {
        SyncSummary summary = syncSummaryRepository.findLatest();

        // With no summary or no sync id there are no results, so an empty list is returned.
        if (summary == null || summary.getSyncId() == null) {
            return new ArrayList<>();
        }
        else {
            return syncObjectRepository.findBySyncId(summary.getSyncId(), index, limit);
        }
    }

    /**
     * Returns the sync results of a given type (user or group) for a given page and given page size
     * @param type object type (user or group)
     * @param index page index.
     * @param limit page size.
     * @return list of sync objects
     */
    public List<SyncObject> getSyncResultsByType(SyncObjectType type, Long index, Integer limit) {
        SyncSummary summary = syncSummaryRepository.findLatest();

        if (summary == null || summary.getSyncId() == null) {
            return new ArrayList<>();
        }
        else {
            return syncObjectRepository.findBySyncIdAndType(summary.getSyncId(), type, index, limit);
        }
    }


    public void startRecording() {
        // All stored sync objects are deleted at the start of every run, so the result queries
        // only ever see the run being recorded.
        syncObjectRepository.cleanSyncResults();

        SyncSummary summary = syncSummaryRepository.findLatest();

        if (summary == null) {
            summary = new SyncSummary();
            summary.setUsers(new SyncActionSummary());
            summary.setGroups(new SyncActionSummary());
            summary.setErrorInfo(new SyncErrorInformation());
            summary.setSyncId(1);
            summary.setFullSyncCompleted(false);
            summary.setSuccessfull(false);
        }
        else {
            if (summary.getSyncId() == null) {
                summary.setSyncId(1);
            }

            if (summary.getErrorInfo() == null) {
                summary.setErrorInfo(new SyncErrorInformation());
            }

            // If the previous run is still marked in progress, its sync id is reused rather than
            // incremented, so the new objects share that id.
            if (summary.getSyncInProgress()) {
                logger.warn("Another sync in progress;");
            }
            else {
                // increment sync id
                summary.setSyncId(summary.getSyncId() + 1);
            }
        }

        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

        summary.setSyncInProgress(true);
        summary.setEndTime(null);
        summary.setStartTime(startTimestamp.getTime());

        // Counters restart at zero each run and are written over the summary totals at every
        // flush.
        usersAdded = 0L;
        usersDeleted = 0L;
        usersModified = 0L;
        groupsAdded = 0L;
        groupsModified = 0L;
        groupsDeleted = 0L;

        counter = 0;

        summary.getErrorInfo().setMessage("");
        summary.getErrorInfo().setUrl("");
        summary.getErrorInfo().setAlias("");

        // The cached id tags every object saved by addSyncObject, so startRecording must run
        // before any update call.
        syncId = summary.getSyncId();

        syncSummaryRepository.save(summary);
    }

    public void stopRecording(boolean isSuccess) {
        // Counters are flushed first; the summary is then reloaded so the saves below apply to the
        // flushed state. findLatest must return a summary here, which startRecording guarantees.
        updateSummary();

        SyncSummary summary = syncSummaryRepository.findLatest();

        summary.setSyncInProgress(false);
        summary.setSuccessfull(isSuccess);

        Timestamp endTimeStamp = new Timestamp(System.currentTimeMillis());
        summary.setEndTime(endTimeStamp.getTime());

        // The full-sync flag is only ever set true here; a failed run leaves the earlier value
        // unchanged.
        if (isSuccess) {
            summary.setFullSyncCompleted(true);
        }

        syncSummaryRepository.save(summary);
    }

    private void updateSummary() {
        SyncSummary summary = syncSummaryRepository.findLatest();

        summary.getUsers().setAdded(usersAdded);
        summary.getUsers().setDeleted(usersDeleted);
        summary.getUsers().setModified(usersModified);

        summary.getGroups().setAdded(groupsAdded);
        summary.getGroups().setModified(groupsModified);
        summary.getGroups().setDeleted(groupsDeleted);

        // The nested users, groups and error info are saved through their own repository calls,
        // and the summary is saved last.
        syncSummaryRepository.saveGroups(summary.getGroups());
        syncSummaryRepository.saveUsers(summary.getUsers());
        syncSummaryRepository.saveErrorInfo(summary.getErrorInfo());
        syncSummaryRepository.save(summary);
    }

    public boolean getFullSyncRequired() {
        boolean fullSyncRequired = true;
        // Goes through getSyncSummary, so a stale in-progress summary is also marked failed and
        // saved. With no summary at all, a full sync is required.
        SyncSummary summary = getSyncSummary();
        if (summary != null) {
            fullSyncRequired = !summary.getFullSyncCompleted();
        }
        return fullSyncRequired;
    }

    public void setFullSyncRequired(boolean fullSyncRequired) {
        SyncSummary summary = syncSummaryRepository.findLatest();
        // Does nothing when no summary has been saved yet.
        if (summary != null) {
            summary.setFullSyncCompleted(!fullSyncRequired);
            syncSummaryRepository.save(summary);
        }
    }

    /**
     * Returns the user or the group sync results for a given sync action for a given page and a given page size
     * @param type the object type (user or group)
     * @param action the action (added, deleted or modified)
     * @param index page index.
     * @param limit page limit.
     * @return list of sync objects
     */
    public List<SyncObject> getSyncResultsByTypeAndAction(SyncObjectType type, SyncAction action, Long index, Integer limit) {
        SyncSummary summary = syncSummaryRepository.findLatest();

        if (summary == null || summary.getSyncId() == null) {
            return new ArrayList<>();
        }
        else {
            return syncObjectRepository.findBySyncIdAndTypeAndAction(summary.getSyncId(), type, action, index, limit);
        }
    }

    /**
     * Updates the sync results with a new added user.
     * @param userDn user DN.
     */
    public void updateAddedUser(String userDn) {
        usersAdded++;
        addSyncObject(null, userDn, SyncAction.ADDED, SyncObjectType.USER, syncId);
    }

    /**
     * Updates the sync results with a new modified user.
     * @param userDn user DN.
     */
    public void updateModifiedUser(String userDn) {
        usersModified++;
        addSyncObject(null, userDn, SyncAction.MODIFIED, SyncObjectType.USER, syncId);
    }

    /**
     * Updates the sync results with a new deleted user.
     * @param userDn user DN.
     */
    public void updatedDeletedUser(String userDn) {
        usersDeleted++;
        addSyncObject(null, userDn, SyncAction.DELETED, SyncObjectType.USER, syncId);
    }

    /**
     * Updates the sync results with a new added group.
     * @param groupDn group DN.
     */
    public void updateAddedGroup(String groupDn) {
        groupsAdded++;
        // Group entries store an empty user string, while user entries store null.
        addSyncObject("", groupDn, SyncAction.ADDED, SyncObjectType.GROUP, syncId);
    }

    /**
     * Updates the sync results with a new modified group.
     * @param groupDn group DN.
     */
    public void updateModifiedGroup(String groupDn) {
        groupsModified++;
        addSyncObject("", groupDn, SyncAction.MODIFIED, SyncObjectType.GROUP, syncId);
    }

    /**
     * Updates the sync results with a new deleted group.
     * @param groupDn group DN.
     */
    public void updatedDeletedGroup(String groupDn) {
        groupsDeleted++;
        addSyncObject("", groupDn, SyncAction.DELETED, SyncObjectType.GROUP, syncId);
    }

    /**
     * Counters are incremented by the caller before this call, so a flush includes the current
     * object. On the 50th call the summary shows 50, while 49 objects are stored.
     */
    private void addSyncObject(String user, String userDn, SyncAction action, SyncObjectType type, Integer id) {
        counter++;

        // flush the running statistics to the summary every 50 objects
        if (counter == 50) {
            counter = 0;
            updateSummary();
        }

        SyncObject syncObject = new SyncObject(user, userDn, action, type, id);
        syncObjectRepository.save(syncObject);
    }

    public boolean isSyncRunning() {
        return isSyncRunning;
    }

    public void setSyncRunning(boolean syncRunning) {
        isSyncRunning = syncRunning;
    }
}
