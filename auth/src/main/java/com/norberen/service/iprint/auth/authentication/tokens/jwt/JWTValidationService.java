/*
 * Validates a JWT in three steps: it builds a JWTAuthToken, picks a validator from its type and
 * calls validateJWTToken on the raw string. Microsoft identity tokens share one validator made at
 * construction. OES LDAP tokens get a JWK set URL from OESTokenSecurityContext and a validator
 * cached per URL. Any other type is rejected.
 */
package com.norberen.service.iprint.auth.authentication.tokens.jwt;

import com.norberen.service.iprint.auth.azure.common.OAuthTokenValidator;
import com.norberen.service.iprint.auth.common.exceptions.InvalidTokenException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class JWTValidationService {
    protected static final Logger logger = LoggerFactory.getLogger(JWTValidationService.class);
    /**
     * Keyed by JWK set URL. It is a plain HashMap, so every access goes through the synchronized
     * getTokenValidator(String).
     */
    private final HashMap<String, JWTTokenValidator> mapJWTTokenValidators = new HashMap<String, JWTTokenValidator>();

    private final JWTTokenValidator msTokenValidator;
    OESTokenSecurityContext oesTokenSecurityContext;

    // Spring is creating/autowiring this bean due to @Service Or @Component
    public JWTValidationService(OESTokenSecurityContext _oesTokenSecurityContext) {
        this.oesTokenSecurityContext = _oesTokenSecurityContext;

        msTokenValidator = MSTokenValidator.create();
    }

    public Map<String, Object> validateToken(String jwtTokenStr) throws InvalidTokenException {
        JWTAuthToken jwtAuthToken = JWTTokenBuilder.create(jwtTokenStr).build();

        return validateToken(jwtAuthToken);
    }

    public Map<String, Object> validateToken(JWTAuthToken jwtAuthToken) throws InvalidTokenException {
        OAuthTokenValidator tokenValidator = getTokenValidator(jwtAuthToken);

        return tokenValidator.validateJWTToken(jwtAuthToken.getJWTTokenStr(), "");
    }

    /**
     * Every failure becomes InvalidTokenException carrying only the original message. This covers
     * the unsupported-type exception thrown inside the try and a ConfigurationException from
     * getJWKSetUrl.
     */
    private JWTTokenValidator getTokenValidator(JWTAuthToken jwtAuthToken) throws InvalidTokenException {

        try {
            JWTTokenValidator jwtTokenValidator;

            if (jwtAuthToken.getTokenType() == JWTokenType.MicrosoftIdentityToken)
                jwtTokenValidator = msTokenValidator;
            else if (jwtAuthToken.getTokenType() == JWTokenType.OESLdapToken) {
                String jwkSetUrl = oesTokenSecurityContext.getJWKSetUrl(jwtAuthToken);
                jwtTokenValidator = getTokenValidator(jwkSetUrl);
            } else {
                // DefaultJWToken lands here, so a token with neither a matching issuer nor
                // authMechanism LDAP is refused before any validation.
                throw new InvalidTokenException("Not supported JWT Token");
            }

            return jwtTokenValidator;
        } catch (Exception ex) {
            throw new InvalidTokenException(ex.getMessage());
        }
    }

    /**
     * Synchronized so the check-then-put on the HashMap happens as one step. Two tokens with the
     * same URL get the same validator instance, and a new URL creates exactly one.
     */
    private synchronized JWTTokenValidator getTokenValidator(String jwkSetUrl) {
        JWTTokenValidator tokenValidator = null;

        if (mapJWTTokenValidators.containsKey(jwkSetUrl)) {
            tokenValidator = mapJWTTokenValidators.get(jwkSetUrl);
        } else {
            tokenValidator = new JWTTokenValidator(jwkSetUrl);
            mapJWTTokenValidators.put(jwkSetUrl, tokenValidator);
        }
        return tokenValidator;
    }
}
