/*
 * LDAP user built from a DN, a GUID and a foreign DN, with no foreign modify time.
 */
package com.norberen.service.iprint.auth.sync.common;

/**
 * LDAP user object
 *
 */

public class User extends LdapObject {

    public User(String dn, String inoid, String foreignDn) {
        super(dn, inoid, foreignDn, null);
    }
}
