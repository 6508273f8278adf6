/*
 * Adds an error object and the resource it concerns to the status, operation and HTTP status
 * inherited from Response.
 */
package com.norberen.service.iprint.management.response.dto;

/**
 * A failed operation: the error and the resource it concerns.
 */
public class ErrorResponse extends Response {
    private ErrorObj error;
    private Object resource;

    public ErrorObj getError() {
        return error;
    }

    public void setError(ErrorObj error) {
        this.error = error;
    }

    public Object getResource() {
        return resource;
    }

    /**
     * Returns this response, so a caller can set the resource and keep building it in one
     * expression.
     */
    public ErrorResponse setResource(Object resource) {
        this.resource = resource;
        return this;
    }
}
