/*
 * Holds status, naming, address, version, customer, ACL and repository details for management
 * responses. It is a mutable bean with one getter and setter per field and no logic between them.
 * The class-level NON_NULL rule makes Jackson leave out every field that is still null. A caller
 * can therefore fill only the fields an operation needs, and the JSON carries just those.
 */
package com.norberen.service.iprint.management.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

/**
 * The rule covers every field here, since none is primitive. An unset string, list or array is
 * dropped from output rather than written as null. Empty lists and arrays are still written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IdsDetails {
    private String status;
    private String operation;
    private String driverStoreName;
    private String driverStoreFQDN;
    private String idsStatus;
    private String networkAddress;
    private String version;
    private ArrayList<String> idsCustomers;
    private String location;
    private String eDirTree;
    private ArrayList<String> aclList;
    /**
     * Stored and returned as the same array reference. Changes made to it by the caller after
     * setting, or to the returned array, show in this object.
     */
    private String[] reposSupported;
    private String ippUri;

    private String description;

    public String[] getReposSupported() {
        return reposSupported;
    }

    public void setReposSupported(String[] reposSupported) {
        this.reposSupported = reposSupported;
    }

    public ArrayList<String> getAclList() {
        return aclList;
    }

    public void setAclList(ArrayList<String> aclList) {
        this.aclList = aclList;
    }

    public String geteDirTree() {
        return eDirTree;
    }

    /**
     * The parameter is named idsDirContext, but it is stored as eDirTree, the value geteDirTree
     * returns.
     */
    public void seteDirTree(String idsDirContext) {
        this.eDirTree = idsDirContext;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getIdsStatus() {
        return idsStatus;
    }

    public void setIdsStatus(String idsStatus) {
        this.idsStatus = idsStatus;
    }

    public String getDriverStoreFQDN() {
        return driverStoreFQDN;
    }

    /**
     * Stores its idsFQDN argument as driverStoreFQDN. setDriverStoreName likewise stores idsName
     * as driverStoreName.
     */
    public void setDriverStoreFQDN(String idsFQDN) {
        this.driverStoreFQDN = idsFQDN;
    }

    public String getDriverStoreName() {
        return driverStoreName;
    }

    public void setDriverStoreName(String idsName) {
        this.driverStoreName = idsName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public ArrayList<String> getIdsCustomers() {
        return idsCustomers;
    }

    public void setIdsCustomers(ArrayList<String> idsCustomers) {
        this.idsCustomers = idsCustomers;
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

    public String getIppUri() {
        return ippUri;
    }

    public void setIppUri(String ippUri) {
        this.ippUri = ippUri;
    }
}
