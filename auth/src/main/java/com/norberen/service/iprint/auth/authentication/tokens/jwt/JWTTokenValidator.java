/*
 * An OAuthTokenValidator bound to one JWK set URL that requires only the exp claim.
 * JWTValidationService caches one per URL.
 */
package com.norberen.service.iprint.auth.authentication.tokens.jwt;

import com.norberen.service.iprint.auth.azure.common.OAuthTokenValidator;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JWTTokenValidator extends OAuthTokenValidator {
    protected static final Logger logger = LoggerFactory.getLogger(JWTTokenValidator.class);

    public JWTTokenValidator(String jwkSetUrl) {
        super(jwkSetUrl);
        super.setRequiredClaims(Arrays.asList("exp"));
    }
}
