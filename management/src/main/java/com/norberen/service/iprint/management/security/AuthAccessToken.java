/*
 * Records one authenticated request's scheme, raw credential token, backend credential and claim
 * map, all fixed at construction, plus a requester that can be replaced later.
 */
package com.norberen.service.iprint.management.security;

import com.norberen.service.iprint.common.config.AppCredential;

import java.util.HashMap;

/**
 * Holds the authentication type, token, credentials, requester and token claims
 * of an authenticated request.
 */
public class AuthAccessToken {
    /**
     * Scheme taken from the Authorization header, which AuthenticationService matches
     * case-insensitively.
     */
    public enum AuthType {
        BASIC,
        BEARER
    }

    private final AuthType authType;
    private final String token;
    private final AppCredential appCredential;
    private final HashMap<String, String> tokenClaims;
    private String requester;

    public AuthAccessToken(AuthType authType, String token, AppCredential appCredential,
                           String requester, HashMap<String, String> tokenClaims) {
        this.authType = authType;
        this.token = token;
        this.appCredential = appCredential;
        this.requester = requester;
        this.tokenClaims = tokenClaims;
    }

    /**
     * Shorthand for a token without claims; getTokenClaims then returns null.
     */
    public AuthAccessToken(AuthType authType, String token, AppCredential appCredential,
                           String requester) {
        this(authType, token, appCredential, requester, null);
    }

    /**
     * Returns the authentication scheme; the getter name differs from the authType field.
     */
    public AuthType getTokenType() {
        return authType;
    }

    public String getToken() {
        return token;
    }

    public AppCredential getAppCredential() {
        return appCredential;
    }

    /**
     * Returns the map passed to the constructor itself, so changes a caller makes are seen by
     * every holder of this token.
     */
    public HashMap<String, String> getTokenClaims() {
        return tokenClaims;
    }

    public String getRequester() {
        return requester;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }
}
