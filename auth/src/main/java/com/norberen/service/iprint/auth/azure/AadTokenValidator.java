/*
 * Validates an access token by calling the inherited validateToken with the v2 signing-key URL and
 * a fixed list of required claims, then copies selected claims into a TokenAuthResult. The
 * constructor fixes both settings before any validation runs. authenticateToken rejects a null or
 * empty token itself and leaves all other checks to the superclass.
 */
package com.norberen.service.iprint.auth.azure;

import com.norberen.service.iprint.auth.azure.common.OAuthTokenValidator;
import com.norberen.service.iprint.auth.azure.model.TokenAuthResult;
import com.norberen.service.iprint.auth.common.exceptions.InvalidTokenException;
import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("aadTokenValidator")
public class AadTokenValidator extends OAuthTokenValidator {

    protected static final Logger logger = LoggerFactory.getLogger(AadTokenValidator.class);

    private static final String AAD_JWK_SET_URL = "https://login.microsoftonline.com/common/discovery/keys";
    private static final String AAD_JWK_SET_URL_V2 = "https://login.microsoftonline.com/common/discovery/v2.0/keys";
    /**
     * Passed to the superclass in the constructor, so these five claims are the ones the inherited
     * validation is set up to require.
     */
    private static final List<String> AAD_REQUIRED_CLAIMS = Arrays.asList(
            "oid",
            "tid",
            "name",
            "exp",
            "scp");

    public AadTokenValidator() {
        super(AAD_JWK_SET_URL_V2);
        super.setRequiredClaims(AAD_REQUIRED_CLAIMS);
    }

    public TokenAuthResult authenticateToken(String accessToken, String expectedIssuer) throws Exception {
        if (accessToken == null || accessToken.isEmpty()) {
            throw new InvalidTokenException("Auth Token is empty");
        }

        // The claims read below come only from this returned set; any rejection raised inside
        // validateToken propagates unchanged to the caller.
        JWTClaimsSet jwtClaimsSet = super.validateToken(accessToken, expectedIssuer);

        TokenAuthResult tokenAuthResult = new TokenAuthResult();

        tokenAuthResult.setAccountId(jwtClaimsSet.getStringClaim("oid"));
        tokenAuthResult.setTenantId(jwtClaimsSet.getStringClaim("tid"));
        // preferred_username is not in the required list, so the username can be null when the
        // token lacks it.
        tokenAuthResult.setUsername(jwtClaimsSet.getStringClaim("preferred_username"));
        tokenAuthResult.setDisplayName(jwtClaimsSet.getStringClaim("name"));
        // exp is kept twice, as epoch seconds and as a Date; for example, an expiration of
        // 1,234,567,000 ms becomes 1,234,567.
        tokenAuthResult.setExpiresOn(jwtClaimsSet.getExpirationTime().getTime() / 1000);
        tokenAuthResult.setExpiresOnDate(jwtClaimsSet.getExpirationTime());

        return tokenAuthResult;
    }

}
