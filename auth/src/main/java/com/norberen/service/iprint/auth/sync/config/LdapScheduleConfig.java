/*
 * Flags that say whether sync may create, update and delete users and groups; this class has only
 * getters.
 */
package com.norberen.service.iprint.auth.sync.config;

public class LdapScheduleConfig {

    public boolean isUserCreate() {
        return userCreate;
    }

    public boolean isUserSync() {
        return userSync;
    }

    public boolean isUserDelete() {
        return userDelete;
    }

    public boolean isGroupCreate() {
        return groupCreate;
    }

    public boolean isGroupSync() {
        return groupSync;
    }

    public boolean isGroupDelete() {
        return groupDelete;
    }

    /**
     * All six flags default to true; being protected, they can be changed only by subclasses or by
     * code in this package.
     */
    protected boolean userCreate = true;
    protected boolean userSync = true;
    protected boolean userDelete = true;
    protected boolean groupCreate = true;
    protected boolean groupSync = true;
    protected boolean groupDelete = true;
}
