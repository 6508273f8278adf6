/*
 * Pages through the SyncObject records of one sync run, optionally narrowed by object type and by
 * action. Each finder fills in defaults for missing paging values and builds a query sorted by id.
 * It then passes the values to the inherited query helper in the order their placeholders appear.
 * cleanSyncResults removes stored results through the inherited deleteAll.
 */
package com.norberen.service.iprint.auth.sync.persistence.repository;

import com.norberen.service.iprint.auth.common.persistence.core.OrientDBRepository;
import com.norberen.service.iprint.auth.common.persistence.core.OrientDatabase;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncAction;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncObject;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncObjectType;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SyncObjectRepository extends OrientDBRepository<SyncObject> {

    public SyncObjectRepository(OrientDatabase database) {
        super(database, SyncObject.class);
    }

    /**
     * A null index becomes 0 and a null limit becomes 100, so index 200 with limit 100 returns the
     * third page of 100. Sorting by id ascending keeps successive pages from overlapping or
     * skipping records.
     */
    public List<SyncObject> findBySyncId(Integer syncId, Long index, Integer limit) {
        if(index == null){
            index = 0L;
        }
        if(limit == null){
            limit = 100;
        }
        final OSQLSynchQuery<SyncObject> findQuery = new OSQLSynchQuery<SyncObject>(
                "SELECT FROM SyncObject WHERE syncId = :syncId ORDER BY id ASC SKIP :index LIMIT :limit"
        );

        return query(findQuery, syncId , index , limit);
    }

    /**
     * Same defaults and paging as findBySyncId, with type bound as the second value.
     */
    public List<SyncObject> findBySyncIdAndType(Integer syncId, SyncObjectType type, Long index, Integer limit) {
        if(index == null){
            index = 0L;
        }
        if(limit == null){
            limit = 100;
        }
        final OSQLSynchQuery<SyncObject> findQuery = new OSQLSynchQuery<SyncObject>(
                "SELECT FROM SyncObject WHERE syncId = :syncId AND type = :type ORDER BY id ASC SKIP :index LIMIT :limit"
        );

        return query(findQuery, syncId , type, index , limit);
    }

    /**
     * Adds an action filter; values are bound as syncId, type, action, index, limit.
     */
    public List<SyncObject> findBySyncIdAndTypeAndAction(Integer syncId, SyncObjectType type, SyncAction action, Long index, Integer limit) {
        if(index == null){
            index = 0L;
        }
        if(limit == null){
            limit = 100;
        }
        final OSQLSynchQuery<SyncObject> findQuery = new OSQLSynchQuery<SyncObject>(
                "SELECT FROM SyncObject WHERE syncId = :syncId AND type = :type AND action = :action ORDER BY id ASC SKIP :index LIMIT :limit"
        );

        return query(findQuery, syncId , type, action, index , limit);
    }

    /**
     * No sync id is passed, so the removal is not limited to one run.
     */
    public void cleanSyncResults(){
        this.deleteAll();
    }
}
