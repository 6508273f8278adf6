/*
 * Parses a JWT string without checking its signature and classifies it by its claims into a
 * JWTAuthToken. Callers use create and then build. The issuer is checked before authMechanism, so
 * a token matching both counts as MicrosoftIdentityToken.
 */
package com.norberen.service.iprint.auth.authentication.tokens.jwt;

import com.norberen.service.iprint.auth.common.exceptions.InvalidTokenException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import org.apache.commons.lang3.StringUtils;

public class JWTTokenBuilder {
    private static final String PREFIX_MS_Token_Issuer = "https://login.microsoftonline.com";
    private static final String CLAIM_Issuer = "iss";
    private static final String CLAIM_Auth_Mechanism = "authMechanism";
    private static final String Auth_Mechanism_LDAP = "LDAP";
    private final String jwtTokenStr;

    public static JWTTokenBuilder create(String jwtTokenStr) {
        return new JWTTokenBuilder(jwtTokenStr);
    }

    private JWTTokenBuilder(String jwtTokenStr) {
        this.jwtTokenStr = jwtTokenStr;
    }

    public JWTAuthToken build() throws InvalidTokenException {
        try {
            SignedJWT signedJWT = SignedJWT.parse(jwtTokenStr);
            JWTClaimsSet jwtClaimsSet = signedJWT.getJWTClaimsSet();

            JWTokenType jwTokenType;

            String issuer = jwtClaimsSet.getStringClaim(CLAIM_Issuer);
            String authMechanism = jwtClaimsSet.getStringClaim(CLAIM_Auth_Mechanism);

            // A non-empty iss starting with the Microsoft login prefix gives
            // MicrosoftIdentityToken, whatever authMechanism holds. Any other iss with
            // authMechanism "ldap" gives OESLdapToken, since the match ignores case. With both
            // claims absent, the result is DefaultJWToken.
            if (!StringUtils.isEmpty(issuer) && issuer.startsWith(PREFIX_MS_Token_Issuer))
                jwTokenType = JWTokenType.MicrosoftIdentityToken;
            else if (!StringUtils.isEmpty(authMechanism) && authMechanism.equalsIgnoreCase(Auth_Mechanism_LDAP))
                jwTokenType = JWTokenType.OESLdapToken;
            else
                jwTokenType = JWTokenType.DefaultJWToken;

            return new JWTAuthToken(jwtTokenStr, jwTokenType, jwtClaimsSet);

        } catch (Exception ex) {
            throw new InvalidTokenException("Could not parse the Token");
        }
    }
}
