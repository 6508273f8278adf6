/*
 * Response subclass that carries a list of DriverDetails; the setter stores the caller's list
 * reference and does not copy it.
 */
package com.norberen.service.iprint.management.response.dto;

import java.util.List;

public class DriverListResponse extends Response {
    private List<DriverDetails> driverList;

    public List<DriverDetails> getDriverList() {
        return driverList;
    }

    public void setDriverList(List<DriverDetails> driverList) {
        this.driverList = driverList;
    }
}
