/*
 * Carries an LDAP admin user's identity and local account details between the services and JSON.
 * Instances are bound empty from request bodies, or copied either from a synced UserInfo or from a
 * stored LdapAdminUser, and each source fills a different subset of fields. Both copy constructors
 * leave the local password null, so it arrives only through a setter or from JSON.
 */
package com.norberen.service.iprint.auth.admin.model;

import com.norberen.service.iprint.auth.admin.persistence.model.LdapAdminUser;
import com.norberen.service.iprint.auth.sync.persistence.model.UserInfo;

public class LdapAdminInfo {

    /**
     * Storage id, filled only when copied from an LdapAdminUser.
     */
    private String id;
    private String guid;
    private String typelessName;
    private String fullName;
    private String foreignDn;
    private String localCn;
    private String localDn;
    /**
     * The /auth endpoint returns 401 when this is null or empty, and clears it before answering
     * over an insecure connection.
     */
    private String localPassword;
    /**
     * A Boolean rather than a boolean, so null means unknown; only the UserInfo constructor sets
     * it.
     */
    private Boolean connectedSecure;

    /**
     * Needed so a JSON request body can be bound into an instance before the setters fill it.
     */
    public LdapAdminInfo(){

    }

    /**
     * Maps the UserInfo cn and dn onto the local fields; id stays null because the info has not
     * been stored.
     */
    public LdapAdminInfo(UserInfo userInfo){
        this.guid = userInfo.getGuid();
        this.typelessName = userInfo.getTypelessName();
        this.fullName = userInfo.getFullName();
        this.foreignDn = userInfo.getForeignDn();
        this.localCn = userInfo.getCn();
        this.localDn = userInfo.getDn();
        this.connectedSecure = userInfo.getConnectedSecure();
        this.localPassword = null;
    }

    /**
     * Copies the stored id and local DN, while localCn and connectedSecure stay null.
     */
    public LdapAdminInfo(LdapAdminUser adminUser) {
        this.id = adminUser.getId();
        this.guid = adminUser.getGuid();
        this.typelessName = adminUser.getTypelessName();
        this.fullName = adminUser.getFullName();
        this.foreignDn = adminUser.getForeignDn();
        this.localCn = null;
        this.localDn = adminUser.getLocalDn();
        this.localPassword = null;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGuid() {
        return this.guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTypelessName() {
        return this.typelessName;
    }

    public void setTypelessName(String typelessName) {
        this.typelessName = typelessName;
    }

    public String getFullName() {
        return this.fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getForeignDn() {
        return this.foreignDn;
    }

    public void setForeignDn(String foreignDn) {
        this.foreignDn = foreignDn;
    }

    public String getLocalCn() {
        return this.localCn;
    }

    public void setLocalCn(String localCn) {
        this.localCn = localCn;
    }

    public String getLocalDn() {
        return this.localDn;
    }

    public void setLocalDn(String localDn) {
        this.localDn = localDn;
    }

    public String getLocalPassword() {
        return this.localPassword;
    }

    public void setLocalPassword(String localPassword) {
        this.localPassword = localPassword;
    }

    public Boolean getConnectedSecure() {
        return this.connectedSecure;
    }

    public void setConnectedSecure(Boolean connectedSecure) {
        this.connectedSecure = connectedSecure;
    }
}
