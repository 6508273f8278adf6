/*
 * Reads ServiceUser records from OrientDB through the helpers it inherits from OrientDBRepository.
 * Each method builds a synchronous OSQL query and hands it to the inherited queryOne.
 */
package com.norberen.service.iprint.auth.admin.persistence;

import com.norberen.service.iprint.auth.admin.persistence.model.ServiceUser;
import com.norberen.service.iprint.auth.common.persistence.core.OrientDBRepository;
import com.norberen.service.iprint.auth.common.persistence.core.OrientDatabase;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import org.springframework.stereotype.Component;

@Component
public class ServiceUserRepository extends OrientDBRepository<ServiceUser> {

    public ServiceUserRepository(OrientDatabase database) {
        super(database, ServiceUser.class);
    }

    /**
     * The query has no filter or ordering and selects over every ServiceUser record, so queryOne
     * decides which one comes back.
     */
    public ServiceUser findLatest(){
        final OSQLSynchQuery<ServiceUser> findOne = new OSQLSynchQuery<>(
                "SELECT FROM ServiceUser"
        );
        return queryOne(findOne);
    }

    /**
     * The id is bound to the ? placeholder rather than concatenated into the SQL text.
     */
    public ServiceUser findById(String id){
        final OSQLSynchQuery<ServiceUser> findByIdQuery = new OSQLSynchQuery<>(
                "SELECT FROM ServiceUser WHERE id = ?"
        );
        return queryOne(findByIdQuery, id);
    }
}
