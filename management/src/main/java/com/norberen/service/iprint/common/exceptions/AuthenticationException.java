/*
 * Checked exception with only a message; HttpUtils throws it when basic credentials cannot be
 * parsed.
 */
package com.norberen.service.iprint.common.exceptions;

public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }
}
