/*
 * Looks up LdapAdminUser records in an OrientDB database, reusing the query helpers of the generic
 * OrientDBRepository it extends.
 */
package com.norberen.service.iprint.auth.admin.persistence;

import com.norberen.service.iprint.auth.admin.persistence.model.LdapAdminUser;
import com.norberen.service.iprint.auth.common.persistence.core.OrientDBRepository;
import com.norberen.service.iprint.auth.common.persistence.core.OrientDatabase;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import org.springframework.stereotype.Component;

@Component
public class LdapAdminUserRepository extends OrientDBRepository<LdapAdminUser> {

    public LdapAdminUserRepository(OrientDatabase database) {
        // The entity class passed here binds the base repository to LdapAdminUser records.
        super(database, LdapAdminUser.class);
    }

    /**
     * Matches the stored "id" property through a bound parameter; the single result comes from
     * queryOne.
     */
    public LdapAdminUser findById(String id){
        // The query object is built fresh on each call, with the id supplied only at execution.
        final OSQLSynchQuery<LdapAdminUser> findByIdQuery = new OSQLSynchQuery<>(
                "SELECT FROM LdapAdminUser WHERE id = ?"
        );
        return queryOne(findByIdQuery, id);
    }
}
