/*
 * LDAP object known only by its DN; its GUID, foreign DN and modify time are null, and typelessDN
 * starts empty.
 */
package com.norberen.service.iprint.auth.sync.common;

public class Container extends LdapObject {

    String typelessDN = "";

    public String getTypelessDN() {
        return typelessDN;
    }

    public Container(String dn) {
        super(dn, null, null, null);
    }
}
