/*
 * Extends PSMResponse with one psmStatus string, held through a plain getter and setter pair.
 */
package com.norberen.service.iprint.management.response.dto;

public class PSMStatus extends PSMResponse {
    private String psmStatus;

    public String getPsmStatus() {
        return psmStatus;
    }

    public void setPsmStatus(String psmStatus) {
        this.psmStatus = psmStatus;
    }
}
