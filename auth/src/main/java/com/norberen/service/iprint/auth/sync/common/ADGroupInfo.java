/*
 * AD group record that adds a GUID, a display name and an object SID to the id and local DN held
 * by GroupInfo.
 */
package com.norberen.service.iprint.auth.sync.common;

/**
 * Custom Group information for AD groups
 *
 */

public class ADGroupInfo extends GroupInfo {

    private String guid;

    private String name;

    private String objectSid;

    /**
     * The inoid argument is kept as the GUID, and the foreign DN is always passed up as null.
     */
    public ADGroupInfo(Long id, String name, String localDn, String inoid, String objectSid) {
        super(id, localDn, null);
        this.name = name;
        this.guid = inoid;
        this.objectSid = objectSid;
    }


    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getObjectSid() {
        return objectSid;
    }
}
