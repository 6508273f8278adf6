/*
 * Extends Response with one untyped resource payload. setResource returns this so calls can be
 * chained.
 */
package com.norberen.service.iprint.management.response.dto;

public class OperationResponse extends Response {
    private Object resource;

    public Object getResource() {
        return resource;
    }

    public OperationResponse setResource(Object resource) {
        this.resource = resource;
        return this;
    }

    /**
     * Returns a builder wrapped around a new, empty OperationResponse.
     */
    public static <T> ResponseBuilder<OperationResponse> builder() {
        return ResponseBuilder.create(OperationResponse::new);
    }
}
