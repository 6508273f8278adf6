/*
 * Pairs a request's credential string with the AuthService that checks it; both are set once in
 * the constructor and read back, the credentials typed as Object.
 */
package com.norberen.service.iprint.auth.authentication.tokens;

import com.norberen.service.iprint.auth.authentication.services.AuthService;

/**
 * The credentials a request carries, with the service that authenticates them.
 */
public abstract class AuthToken {
    private final String credentials;
    private final AuthService service;

    public AuthToken(String credentials, AuthService service) {
        this.credentials = credentials;
        this.service = service;
    }

    public Object getCredentials() {
        return credentials;
    }

    public AuthService getService() {
        return service;
    }
}
