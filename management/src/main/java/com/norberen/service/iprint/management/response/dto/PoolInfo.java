/*
 * Holder of a pool name and its printer names; both fields are final and set once in the
 * constructor.
 */
package com.norberen.service.iprint.management.response.dto;

import java.util.List;

/**
 * A printer pool and the printers in it.
 */
public class PoolInfo {
    private final String poolName;
    /**
     * The caller's list reference is kept as it is, so later changes to that list show through
     * getPrinterList.
     */
    private final List<String> printerList;

    public PoolInfo(String poolName, List<String> printerList) {
        this.poolName = poolName;
        this.printerList = printerList;
    }

    public String getPoolName() {
        return poolName;
    }

    public List<String> getPrinterList() {
        return printerList;
    }
}
