/*
 * Holder of a group's id, local DN and foreign DN, all fixed at construction and read through
 * getters; ADGroupInfo extends it with AD-specific fields.
 */
package com.norberen.service.iprint.auth.sync.common;

/**
 * Custom Group information for groups
 *
 */

public class GroupInfo {

    private Long id;

    private String localDn;

    private String foreignDn;

    public GroupInfo(Long id, String localDn, String foreignDn) {
        this.id = id;
        this.localDn = localDn;
        this.foreignDn = foreignDn;
    }

    public Long getId() {
        return id;
    }

    public String getLocalDn() {
        return localDn;
    }

    public String getForeignDn() {
        return foreignDn;
    }
}
