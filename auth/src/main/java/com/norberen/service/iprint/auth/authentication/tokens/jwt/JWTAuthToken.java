/*
 * Holds a raw JWT string, its parsed claims and the type JWTTokenBuilder chose for it. The string
 * is stored as the base class credentials, and no AuthService is passed.
 */
package com.norberen.service.iprint.auth.authentication.tokens.jwt;

import com.norberen.service.iprint.auth.authentication.tokens.AuthToken;
import com.nimbusds.jwt.JWTClaimsSet;

public class JWTAuthToken extends AuthToken {
    private JWTokenType tokenType;
    private JWTClaimsSet jwtClaimsSet;

    public JWTAuthToken(String jwtTokenStr, JWTokenType jwTokenType, JWTClaimsSet jwtClaimsSet) {
        super(jwtTokenStr, null);

        this.tokenType = jwTokenType;
        this.jwtClaimsSet = jwtClaimsSet;
    }

    /**
     * Casts the base class credentials to String; JWTValidationService hands this value to the
     * validator.
     */
    public String getJWTTokenStr() {
        return (String) super.getCredentials();
    }

    public JWTokenType getTokenType() {
        return tokenType;
    }

    public JWTClaimsSet getJwtClaimsSet() {
        return jwtClaimsSet;
    }
}
