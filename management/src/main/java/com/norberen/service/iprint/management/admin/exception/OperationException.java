/*
 * Exception that can carry an ErrorResponse; the message constructor sets it to null, so callers
 * of getErrorResponse must handle null.
 */
package com.norberen.service.iprint.management.admin.exception;

import com.norberen.service.iprint.management.response.dto.ErrorResponse;

/**
 * A failed operation, carrying the ErrorResponse the controller answers with.
 */
public class OperationException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not serialized and comes back null after deserialization.
     */
    private final transient ErrorResponse errorResponse;

    public OperationException(ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
    }

    public OperationException(String message) {
        super(message);
        this.errorResponse = null;
    }

    public ErrorResponse getErrorResponse() {
        return errorResponse;
    }
}
