/*
 * Stores and reads sync run summaries. The finders query SyncSummary by newest start time or by
 * sync id through the inherited queryOne helper. The save methods each take a connection from the
 * database and wrap one attachAndSave in an optimistic transaction. On failure they roll back and
 * rethrow, and they close the connection afterwards.
 */
package com.norberen.service.iprint.auth.sync.persistence.repository;

import com.norberen.service.iprint.auth.common.persistence.core.OrientDBRepository;
import com.norberen.service.iprint.auth.common.persistence.core.OrientDatabase;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncActionSummary;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncErrorInformation;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncSummary;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import com.orientechnologies.orient.core.tx.OTransaction;
import com.orientechnologies.orient.object.db.OObjectDatabaseTx;

import org.springframework.stereotype.Component;

@Component
public class SyncSummaryRepository extends OrientDBRepository<SyncSummary> {

    public SyncSummaryRepository(OrientDatabase database) {
        super(database, SyncSummary.class);
    }

    /**
     * Sorting by startTime descending with LIMIT 1 picks the run that started last.
     */
    public SyncSummary findLatest() {
        final OSQLSynchQuery<SyncSummary> findOne = new OSQLSynchQuery<SyncSummary>(
                "SELECT FROM SyncSummary ORDER BY startTime DESC LIMIT 1"
        );
        return queryOne(findOne);
    }

    /**
     * Matches on the syncId field through the ? placeholder.
     */
    public SyncSummary findBySyncId(Integer syncId){
        final OSQLSynchQuery<SyncSummary> findById = new OSQLSynchQuery<SyncSummary>(
                "SELECT FROM SyncSummary where syncId = ?"
        );

        return queryOne(findById, syncId);
    }

    /**
     * Saves in its own optimistic transaction on a connection taken from the database. Any
     * exception rolls back and is rethrown, so the caller learns that nothing was saved. The
     * connection is closed either way.
     */
    public void saveUsers(SyncActionSummary syncActionSummary){
        OObjectDatabaseTx db = database.db();
        try{
            // Optimistic mode checks for conflicts at commit, so a concurrent change to the same
            // record shows up as an exception from commit and takes the rollback path.
            db.begin(OTransaction.TXTYPE.OPTIMISTIC);
            db.attachAndSave(syncActionSummary);
            db.commit();
        }catch (Exception e){
            db.rollback();
            throw e;
        }finally {
            db.close();
        }
    }

    /**
     * Same steps as saveUsers on the same SyncActionSummary type; the two differ only in which
     * summary the caller passes.
     */
    public void saveGroups(SyncActionSummary syncActionSummary){
        OObjectDatabaseTx db = database.db();
        try{
            db.begin(OTransaction.TXTYPE.OPTIMISTIC);
            db.attachAndSave(syncActionSummary);
            db.commit();
        }catch (Exception e){
            db.rollback();
            throw e;
        }finally {
            db.close();
        }
    }

    /**
     * Persists an error record with the same begin, attachAndSave, commit sequence; a failure is
     * rolled back before the exception leaves the method.
     */
    public void saveErrorInfo(SyncErrorInformation errorInfo){
        OObjectDatabaseTx db = database.db();
        try{
            db.begin(OTransaction.TXTYPE.OPTIMISTIC);
            db.attachAndSave(errorInfo);
            db.commit();
        }catch (Exception e){
            db.rollback();
            throw e;
        }finally {
            db.close();
        }
    }
}
