/*
 * Extends OperationResponse with a list of iPrintPrinter entries, stored and returned by reference
 * and null until set.
 */
package com.norberen.service.iprint.management.response.dto;

import java.util.List;

public class PrinterListResponse extends OperationResponse {
    private List<iPrintPrinter> printerList;

    public List<iPrintPrinter> getPrinterList() {
        return printerList;
    }

    public void setPrinterList(List<iPrintPrinter> printerList) {
        this.printerList = printerList;
    }
}
