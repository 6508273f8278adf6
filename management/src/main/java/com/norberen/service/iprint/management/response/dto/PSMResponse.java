/*
 * Response subclass that carries a single string, psmFQDN, through a plain getter and setter.
 */
package com.norberen.service.iprint.management.response.dto;

public class PSMResponse extends Response {
    private String psmFQDN;

    public String getPsmFQDN() {
        return psmFQDN;
    }

    public void setPsmFQDN(String psmFQDN) {
        this.psmFQDN = psmFQDN;
    }
}
