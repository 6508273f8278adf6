package com.norberen.service.iprint.management.response.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Base of the service's answers: a status ("success", "failure", "partial") and the operation
 * name. The HTTP status travels with the response but stays out of the JSON.
 */
public class Response {
    private String status;
    private String operation;
    @JsonIgnore
    private HttpStatus httpStatus;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    @JsonIgnore
    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    /**
     * Returns this response, typed as the caller expects, so the call can be chained.
     */
    @SuppressWarnings("unchecked")
    public <T extends Response> T setHttpStatus(HttpStatus httpStatus) {
        this.httpStatus = httpStatus;
        return (T) this;
    }

    public ResponseEntity<Object> toResponseEntity() {
        return toResponseEntity(httpStatus);
    }

    public ResponseEntity<Object> toResponseEntity(HttpStatus httpStatus) {
        return new ResponseEntity<>(this, httpStatus);
    }
}
