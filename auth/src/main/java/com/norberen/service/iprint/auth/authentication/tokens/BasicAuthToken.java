/*
 * Wraps a Basic authentication header token. It passes the token and service to the AuthToken
 * base, then splits the token into username and password using the map HttpUtils returns. If
 * parsing throws, the exception is caught and both fields stay null.
 */
package com.norberen.service.iprint.auth.authentication.tokens;

import com.norberen.service.iprint.auth.authentication.services.AuthService;
import com.norberen.service.iprint.auth.common.util.HttpUtils;

import java.util.HashMap;

public class BasicAuthToken extends AuthToken {
    private String username;
    private String password;

    public BasicAuthToken(String token, AuthService authService) {
        super(token, authService);
        parseCredentials(token);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    private void parseCredentials(String authHeaderToken) {
        try {

            HashMap<String, String> credentialMap = HttpUtils.getBasicAuthCredentials(authHeaderToken);

            // The keys "userName" and "passWord" must match the ones HttpUtils writes; a missing
            // key leaves that field null.
            username = credentialMap.get("userName");
            password = credentialMap.get("passWord");

        } catch (Exception ex) {
            ex.getMessage();
        }
    }
}
