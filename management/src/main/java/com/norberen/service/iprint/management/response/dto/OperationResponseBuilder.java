/*
 * Builds OperationResponse objects from a status, an operation and a resource collected through
 * chained setters. Each build call copies the three into a new response. The two static shortcuts,
 * success and partial, run that chain with a fixed status and then set the HTTP status on the
 * built response.
 */
package com.norberen.service.iprint.management.response.dto;

import org.springframework.http.HttpStatus;

public class OperationResponseBuilder {
    private String status;
    private String operation;
    private Object resource;

    public static OperationResponseBuilder create() {
        return new OperationResponseBuilder();
    }

    /**
     * Private, so instances come only from create.
     */
    private OperationResponseBuilder() {
    }

    public String getStatus() {
        return status;
    }

    public OperationResponseBuilder setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public OperationResponseBuilder setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public Object getResource() {
        return resource;
    }

    public OperationResponseBuilder setResource(Object resource) {
        this.resource = resource;
        return this;
    }

    /**
     * No HTTP status is set here. A response from build alone keeps whatever HTTP status a new
     * OperationResponse starts with; only the two shortcuts below change it.
     */
    public OperationResponse build() {
        OperationResponse response = new OperationResponse();
        response.setStatus(status);
        response.setOperation(operation);
        response.setResource(resource);
        return response;
    }

    public static OperationResponse success(String operation, Object resource) {
        OperationResponse instance = OperationResponseBuilder.create()
                .setStatus("success")
                .setOperation(operation)
                .setResource(resource)
                .build();
        instance.setHttpStatus(HttpStatus.OK);
        return instance;
    }

    public static OperationResponse partial(String operation, Object resource) {
        OperationResponse instance = OperationResponseBuilder.create()
                .setStatus("partial")
                .setOperation(operation)
                .setResource(resource)
                .build();
        // Uses 206 for "partial", whereas MultiStatusResponse pairs "partial" with 207.
        instance.setHttpStatus(HttpStatus.PARTIAL_CONTENT);
        return instance;
    }
}
