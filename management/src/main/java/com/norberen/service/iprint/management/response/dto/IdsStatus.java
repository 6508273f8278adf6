/*
 * Extends IdsResponse with one more field, an idsStatus string, held through a plain getter and
 * setter pair.
 */
package com.norberen.service.iprint.management.response.dto;

public class IdsStatus extends IdsResponse {
    private String idsStatus;

    public String getIdsStatus() {
        return idsStatus;
    }

    public void setIdsStatus(String idsStatus) {
        this.idsStatus = idsStatus;
    }
}
