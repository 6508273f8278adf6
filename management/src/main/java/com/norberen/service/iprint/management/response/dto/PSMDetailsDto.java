/*
 * Holds a PSM's names, addresses, flags, database path, ACL list and printer count for management
 * responses. It is a mutable bean with one getter and setter per field and no logic. Under the
 * class-level NON_NULL rule, Jackson drops every field that is null. Because the flags and the
 * count are boxed Boolean and Integer, an unset one is left out instead of being written as false
 * or 0.
 */
package com.norberen.service.iprint.management.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PSMDetailsDto {
    private String status;
    private String operation;
    private String psmFQDN;
    private String psmName;
    private String driverStoreFQDN;
    /**
     * A Boolean here, whereas PSMStatus carries psmStatus as a String.
     */
    private Boolean psmStatus;
    /**
     * Jackson names this property from getDefault and setDefault, so it appears as "default"
     * rather than "isDefault".
     */
    private Boolean isDefault;
    private String networkAddress;
    private String version;
    private String location;
    private String description;
    private String eDirServer;
    private String iPrintManagerDBPath;
    /**
     * Held by reference: the list passed to setAclList is the one getAclList returns, so later
     * changes to it show here.
     */
    private ArrayList<String> aclList;
    private String hostNameOrAddress;

    /**
     * Boxed, so a count that was never set stays null and is left out of JSON, while a real 0 is
     * still written.
     */
    private Integer numberOfPrinters;

    public String getHostNameOrAddress() {
        return hostNameOrAddress;
    }

    public void setHostNameOrAddress(String hostNameOrAddress) {
        this.hostNameOrAddress = hostNameOrAddress;
    }

    public Integer getNumberOfPrinters() {
        return numberOfPrinters;
    }

    public void setNumberOfPrinters(Integer numberOfPrinters) {
        this.numberOfPrinters = numberOfPrinters;
    }

    public String getiPrintManagerDBPath() {
        return iPrintManagerDBPath;
    }

    /**
     * Assigns its printManagerDBPath argument straight to iPrintManagerDBPath with no checks.
     */
    public void setiPrintManagerDBPath(String printManagerDBPath) {
        iPrintManagerDBPath = printManagerDBPath;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getPsmFQDN() {
        return psmFQDN;
    }

    public void setPsmFQDN(String psmFQDN) {
        this.psmFQDN = psmFQDN;
    }

    public String getPsmName() {
        return psmName;
    }

    public void setPsmName(String psmName) {
        this.psmName = psmName;
    }

    public String getDriverStoreFQDN() {
        return driverStoreFQDN;
    }

    public void setDriverStoreFQDN(String driverStoreFQDN) {
        this.driverStoreFQDN = driverStoreFQDN;
    }

    public Boolean getPsmStatus() {
        return psmStatus;
    }

    public void setPsmStatus(Boolean psmStatus) {
        this.psmStatus = psmStatus;
    }

    public Boolean getDefault() {
        return isDefault;
    }

    public void setDefault(Boolean aDefault) {
        isDefault = aDefault;
    }

    public String getNetworkAddress() {
        return networkAddress;
    }

    public void setNetworkAddress(String networkAddress) {
        this.networkAddress = networkAddress;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String geteDirServer() {
        return eDirServer;
    }

    public void seteDirServer(String eDirServer) {
        this.eDirServer = eDirServer;
    }

    public ArrayList<String> getAclList() {
        return aclList;
    }

    public void setAclList(ArrayList<String> aclList) {
        this.aclList = aclList;
    }
}
