/*
 * Carries a profile name, a ResourceOSType and a driver name for responses, plus a driver URI and
 * printer model that Jackson leaves out of JSON. The three constructors chain. The DriverProfile
 * constructor reads five values from the source and passes them to the five-argument form. That
 * form sets the first three through the three-argument form and then adds the two hidden ones.
 */
package com.norberen.service.iprint.management.response.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.novell.service.iPrint.shared.DriverProfile;
import com.novell.service.iPrint.shared.ResourceOSType;

public class DriverProfileInfo {
    private String profileName;
    private String driverName;
    private ResourceOSType resourceOS;
    @JsonIgnore
    private String driverURI;
    @JsonIgnore
    private String printerModel;

    public DriverProfileInfo(String profileName, ResourceOSType resourceOSType, String driverName) {
        this.profileName = profileName;
        this.resourceOS = resourceOSType;
        this.driverName = driverName;
    }

    public DriverProfileInfo(String profileName, ResourceOSType resourceOSType, String driverName,
                             String driverUri, String printerModel) {
        this(profileName, resourceOSType, driverName);
        this.driverURI = driverUri;
        this.printerModel = printerModel;
    }

    /**
     * The source's resource URI is stored as driverURI. A null dp throws NullPointerException
     * before any field is set.
     */
    public DriverProfileInfo(DriverProfile dp) {
        this(dp.getProfileName(), dp.getResourceOS(), dp.getDriverName(),
                dp.getResourceURI(), dp.getPrinterModel());
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public ResourceOSType getResourceOS() {
        return resourceOS;
    }

    public void setResourceOS(ResourceOSType resourceOS) {
        this.resourceOS = resourceOS;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverURI() {
        return driverURI;
    }

    public void setDriverURI(String driverURI) {
        this.driverURI = driverURI;
    }

    public String getPrinterModel() {
        return printerModel;
    }

    public void setPrinterModel(String printerModel) {
        this.printerModel = printerModel;
    }
}
