/*
 * Base for LDAP entries such as users, groups and containers, holding a DN, GUID, foreign DN and
 * foreign modify time. Each instance takes the next number from a static counter shared by all
 * subclasses as its id, so ids are unique only until reset() sets the counter back.
 */
package com.norberen.service.iprint.auth.sync.common;

/**
 * Base class for LDAP objects like user and group
 *
 */

public class LdapObject {

    private static Long refId = 1L;

    private Long id;

    private String dn;

    private String ldapGuid;

    private String foreignDn;

    private Long foreignModifyTime;

    public Long getId() {
        return id;
    }

    public String getDn() {
        return dn;
    }
    public String getLdapGuid() {
        return ldapGuid;
    }

    /**
     * A null modify time is reported as 0, so callers comparing times never get null.
     */
    public Long getForeignModifyTime() { return foreignModifyTime != null ? foreignModifyTime : 0l; }

    public String getForeignDn() {
        return foreignDn;
    }

    /**
     * The first object after start or after reset() gets id 1, the next gets 2, and so on.
     */
    public LdapObject() {
        id = refId++;
    }

    public LdapObject(String dn, String ldapGuid, String foreignDn, Long foreignModifyTime) {
        this();
        this.dn = dn;
        this.ldapGuid = ldapGuid;
        this.foreignDn = foreignDn;
        this.foreignModifyTime = foreignModifyTime;
    }

    public static void reset() {
        refId = 1l;
    }
}
