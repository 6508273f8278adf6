/*
 * Checked exception with a single message constructor, so callers must catch or declare it.
 */
package com.norberen.service.iprint.common.exceptions;

public class AuthorizationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthorizationException(String message) {
        super(message);
    }
}
