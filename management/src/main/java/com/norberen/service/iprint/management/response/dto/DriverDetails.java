/*
 * Holds the details of one driver resource as a plain mutable bean. Each field is read and written
 * only through its getter and setter pair, with no validation, copying or derived values.
 */
package com.norberen.service.iprint.management.response.dto;

import com.novell.service.iPrint.shared.ResourceOSType;

public class DriverDetails {
    private String driverName;
    private ResourceOSType resourceOS;
    private String version;
    private String resourceURI;
    private String resourceType;
    private String pdeName;
    /**
     * Primitive int, so an unset size reads as 0 and cannot be told apart from a real zero. The
     * range is not checked, so negative values are kept as given.
     */
    private int size;

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public ResourceOSType getResourceOS() {
        return resourceOS;
    }

    public void setResourceOS(ResourceOSType resourceOS) {
        this.resourceOS = resourceOS;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getResourceURI() {
        return resourceURI;
    }

    public void setResourceURI(String resourceURI) {
        this.resourceURI = resourceURI;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getPdeName() {
        return pdeName;
    }

    public void setPdeName(String pdeName) {
        this.pdeName = pdeName;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
