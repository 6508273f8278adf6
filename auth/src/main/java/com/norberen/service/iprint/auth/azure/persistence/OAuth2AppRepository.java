/*
 * Queries OrientDB for OAuth2App records on top of the generic OrientDBRepository. It adds two
 * lookups built as synchronous SQL queries, each handed to the inherited queryOne.
 */
package com.norberen.service.iprint.auth.azure.persistence;

import com.norberen.service.iprint.auth.azure.persistence.model.OAuth2App;
import com.norberen.service.iprint.auth.common.persistence.core.OrientDBRepository;
import com.norberen.service.iprint.auth.common.persistence.core.OrientDatabase;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import org.springframework.stereotype.Component;

@Component
public class OAuth2AppRepository extends OrientDBRepository<OAuth2App> {

    public OAuth2AppRepository(OrientDatabase database) {
        super(database, OAuth2App.class);
    }

    public OAuth2App findLatest() {
        // The query has no ordering or filter, so which record is returned depends on queryOne and
        // the stored order.
        OSQLSynchQuery<OAuth2App> findOne = new OSQLSynchQuery("SELECT FROM OAuth2App");
        return queryOne(findOne);
    }

    public OAuth2App findById(String id) {
        // The id is bound as a positional parameter rather than concatenated into the SQL.
        OSQLSynchQuery<OAuth2App> findByIdQuery
                = new OSQLSynchQuery<OAuth2App>("SELECT FROM OAuth2App WHERE id = ?");
        return queryOne(findByIdQuery, id);
    }
}
