/*
 * Extends OperationResponse with an int printer state that reads 0 until setPrinterState is
 * called.
 */
package com.norberen.service.iprint.management.response.dto;

public class PrinterStatusResponse extends OperationResponse {

    private int printerState;

    public int getPrinterState() {
        return printerState;
    }

    public void setPrinterState(int printerState) {
        this.printerState = printerState;
    }
}
