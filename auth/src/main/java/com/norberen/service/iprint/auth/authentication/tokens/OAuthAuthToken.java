/*
 * Tags a header token as OAuth; it only forwards the token and service to AuthToken.
 */
package com.norberen.service.iprint.auth.authentication.tokens;

import com.norberen.service.iprint.auth.authentication.services.AuthService;

public class OAuthAuthToken extends AuthToken {

    public OAuthAuthToken(String authHeaderToken, AuthService authService) {
        super(authHeaderToken, authService);
    }
}
