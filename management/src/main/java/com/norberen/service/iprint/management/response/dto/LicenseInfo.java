/*
 * Extends Response with one boolean flag, which stays false until setLicenseActive is called.
 */
package com.norberen.service.iprint.management.response.dto;

public class LicenseInfo extends Response {
    boolean isLicenseActive;

    public boolean getIsLicenseActive() {
        return isLicenseActive;
    }

    public void setLicenseActive(boolean licenseActive) {
        isLicenseActive = licenseActive;
    }
}
