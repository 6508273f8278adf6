/*
 * Response subclass that carries a single string, idsFQDN, through plain accessors.
 */
package com.norberen.service.iprint.management.response.dto;

public class IdsResponse extends Response {
    private String idsFQDN;

    public String getIdsFQDN() {
        return idsFQDN;
    }

    public void setIdsFQDN(String idsFQDN) {
        this.idsFQDN = idsFQDN;
    }
}
