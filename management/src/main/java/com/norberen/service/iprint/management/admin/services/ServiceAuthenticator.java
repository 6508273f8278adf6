/*
 * Gets the caller's credential from an HTTP request and decides whether the caller may use the
 * admin services. The credential comes from the token returned by AuthenticationService. Access is
 * granted either when passthrough access is enabled in config, or when the token is a bearer token
 * carrying the expected request-source claim; otherwise an AuthorizationException is thrown.
 */
package com.norberen.service.iprint.management.admin.services;

import com.norberen.service.iprint.common.config.AppConfigs;
import com.norberen.service.iprint.common.exceptions.AuthenticationException;
import com.norberen.service.iprint.common.exceptions.AuthorizationException;
import com.norberen.service.iprint.management.admin.common.ValueConverter;
import com.norberen.service.iprint.management.security.AuthAccessToken;
import com.norberen.service.iprint.management.security.AuthenticationService;
import com.novell.service.iPrint.infrastructure.credStore.Credential;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("serviceAuthenticator")
public class ServiceAuthenticator {


    protected Logger logger = LoggerFactory.getLogger(ServiceAuthenticator.class);
    private static final String CONFIG_PASSTHROUGH_ACCESS = "config.passthrough.access";

    private static final String TOKEN_CLAIM_VALID_ACCESS = "requestSource";

    private static final String CLAIM_VALUE_VALID_ACCESS = "UMC-iPrint";

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private AppConfigs appConfigs;

    private boolean passthroughAccessEnabled;

    @PostConstruct
    public void init() {
        // Read once at startup. An absent property parses as false, so the claim check applies
        // unless config sets the property to true.
        this.passthroughAccessEnabled = Boolean.parseBoolean(appConfigs.getProperty(CONFIG_PASSTHROUGH_ACCESS));
    }


    public Credential getRequestCredentials(HttpServletRequest request)
            throws AuthenticationException, AuthorizationException {
        logger.debug("serviceAuthenticator::getRequestCredentials(): - invoked.");
        AuthAccessToken authAccessToken = authenticationService.getAuthAccessToken(request);
        // Converted before the access check, so a conversion error is raised even for a caller
        // that would be rejected.
        Credential credential = ValueConverter.convertAppCredentialToCredential(authAccessToken.getAppCredential());
        boolean validAccess = false;
        if(!isPassthroughAccessEnabled()) {
            // Only bearer tokens can pass; other token types stay invalid. The claim match ignores
            // case, so umc-iprint also passes, while a missing or empty claim fails.
            if (authAccessToken.getTokenType() == AuthAccessToken.AuthType.BEARER) {
                String accessClaim = authAccessToken.getTokenClaims().get(TOKEN_CLAIM_VALID_ACCESS);
                if (StringUtils.isNotEmpty(accessClaim))
                    validAccess = accessClaim.equalsIgnoreCase(CLAIM_VALUE_VALID_ACCESS);
            }
        } else validAccess=true;
        if(!validAccess) {
            throw new AuthorizationException("Request Client Unauthorized");
        }
        return credential;
    }

    public boolean isPassthroughAccessEnabled(){
        return this.passthroughAccessEnabled;
    }
}
