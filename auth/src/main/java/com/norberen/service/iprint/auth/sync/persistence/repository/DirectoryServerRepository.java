/*
 * Looks up DirectoryServer records through the shared OrientDB repository base, which gets the
 * database handle and the entity class in the constructor. Spring creates it as a component.
 */
package com.norberen.service.iprint.auth.sync.persistence.repository;

import com.norberen.service.iprint.auth.common.persistence.core.OrientDBRepository;
import com.norberen.service.iprint.auth.common.persistence.core.OrientDatabase;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryServer;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import org.springframework.stereotype.Component;

@Component
public class DirectoryServerRepository extends OrientDBRepository<DirectoryServer> {

    public DirectoryServerRepository(OrientDatabase database) {
        super(database, DirectoryServer.class);
    }

    /**
     * Matches the record's id field, not the database record id; the argument is bound to the
     * single ? placeholder.
     */
    public DirectoryServer findById(String id){
        final OSQLSynchQuery<DirectoryServer> findByIdQuery = new OSQLSynchQuery<>(
                "SELECT FROM DirectoryServer WHERE id = ?"
        );

        return queryOne(findByIdQuery,id);
    }

}
