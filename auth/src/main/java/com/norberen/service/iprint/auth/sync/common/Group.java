/*
 * LDAP group built from a DN, a GUID and a foreign DN, with no foreign modify time.
 */
package com.norberen.service.iprint.auth.sync.common;

/**
 * LDAP Group object
 *
 */

public class Group extends LdapObject {

    public Group(String dn, String inoid, String foreignDn) {
        super(dn, inoid, foreignDn, null);
    }
}
