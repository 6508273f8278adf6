/*
 * Extends Response with a paName and a redirectUrl string, each set and read through a plain
 * setter and getter pair.
 */
package com.norberen.service.iprint.management.response.dto;

public class SetPARedirectResponse extends Response {
    private String paName;
    private String redirectUrl;

    public String getPaName() {
        return paName;
    }

    public void setPaName(String paName) {
        this.paName = paName;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
