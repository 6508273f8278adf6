/*
 * Extends the common response with one printer's details, held in a single field with a getter and
 * setter.
 */
package com.norberen.service.iprint.management.response.dto;

public class PrinterDetailsRespone extends Response {
    private PrinterInfo printerInfo;

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public void setPrinterInfo(PrinterInfo printerInfo) {
        this.printerInfo = printerInfo;
    }
}
