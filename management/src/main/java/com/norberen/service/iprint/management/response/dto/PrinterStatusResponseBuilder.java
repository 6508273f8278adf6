/*
 * Collects a status, an operation, a string resource and a printer state through chained setters.
 * build copies them into a new PrinterStatusResponse. The success shortcut runs that chain with
 * status "success".
 */
package com.norberen.service.iprint.management.response.dto;

public class PrinterStatusResponseBuilder {
    private String status;
    private String operation;
    /**
     * A String here, passed in build to OperationResponse's Object-typed setResource.
     */
    private String resource;
    /**
     * An int, so building without a setPrinterState call gives state 0.
     */
    private int printerState;

    public int getPrinterState() {
        return printerState;
    }

    public PrinterStatusResponseBuilder setPrinterState(int printerState) {
        this.printerState = printerState;
        return this;
    }

    public static PrinterStatusResponseBuilder create() {
        return new PrinterStatusResponseBuilder();
    }

    /**
     * Private, so instances come only from create.
     */
    private PrinterStatusResponseBuilder() {
    }

    public String getStatus() {
        return status;
    }

    public PrinterStatusResponseBuilder setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public PrinterStatusResponseBuilder setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public String getResource() {
        return resource;
    }

    public PrinterStatusResponseBuilder setResource(String resource) {
        this.resource = resource;
        return this;
    }

    public PrinterStatusResponse build() {
        PrinterStatusResponse response = new PrinterStatusResponse();
        response.setStatus(status);
        response.setOperation(operation);
        response.setResource(resource);
        response.setPrinterState(printerState);
        return response;
    }

    /**
     * Unlike OperationResponseBuilder.success, this sets no HTTP status. The response keeps
     * whatever a new PrinterStatusResponse starts with.
     */
    public static PrinterStatusResponse success(String operation, String resource, int printerState) {
        return PrinterStatusResponseBuilder.create()
                .setStatus("success")
                .setOperation(operation)
                .setResource(resource)
                .setPrinterState(printerState)
                .build();
    }
}
