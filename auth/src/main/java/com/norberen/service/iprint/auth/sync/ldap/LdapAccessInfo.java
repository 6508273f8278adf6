/*
 * Carries the URL, principal, credentials and a table of extra JNDI environment properties, which
 * LdapAccess.getLdapContext hands to LdapHelper when it opens a context.
 */
package com.norberen.service.iprint.auth.sync.ldap;

import com.norberen.service.iprint.auth.sync.config.LdapConnectionConfig;

import java.util.Hashtable;

public class LdapAccessInfo {

    private String url;
    private String principal;
    private String credentials;
    /**
     * getEnvironment returns this table itself, so entries added through AddEnvProperty or by
     * callers reach every later context opened with this object.
     */
    private Hashtable environment;

    public LdapAccessInfo(String ldapUrl, String principal, String credentials) {
        this.url = ldapUrl;
        this.principal = principal;
        this.credentials = credentials;
        this.environment = new Hashtable();
    }

    /**
     * Unlike LdapAccess.getLdapContext(LdapConnectionConfig), this adds both objectSid and uid to
     * the binary list whenever a GUID attribute is named, whatever the directory type.
     */
    public LdapAccessInfo(LdapConnectionConfig connCfg) {
        this.url = connCfg.getUrl();
        this.principal = connCfg.getPrincipal();
        this.credentials = connCfg.getCredentials();
        this.environment = new Hashtable();
        String ldapGuidAttributeName = connCfg.getLdapGuidAttribute();
        if (ldapGuidAttributeName != null && ldapGuidAttributeName.length() > 0) {
            String attrNames = ldapGuidAttributeName;
            attrNames += " objectSid";
            attrNames += " uid";
            AddEnvProperty("java.naming.ldap.attributes.binary", attrNames);
        }
    }

    public String getUrl() {
        return url;
    }

    public String getPrincipal() {
        return principal;
    }

    String getCredentials() {
        return credentials;
    }

    public Hashtable getEnvironment() {
        return environment;
    }

    /**
     * Hashtable rejects null keys and null values with a NullPointerException.
     */
    public void AddEnvProperty(Object key, Object value) {
        if (environment != null) {
            environment.put(key, value);
        }
    }
}
