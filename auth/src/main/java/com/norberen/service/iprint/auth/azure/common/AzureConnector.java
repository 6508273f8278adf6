/*
 * Gets tokens from the Microsoft identity platform with MSAL, using the id, secret and tenant
 * authority inherited from AzureConfig, so configure must run before any token call. Each call
 * builds a new ConfidentialClientApplication. The client-credential flow shares a token cache file
 * through TokenCacheAspect. The authorization-code, silent and on-behalf-of flows instead keep a
 * serialized cache in the HTTP session through AadHelper. The authorization-code flow saves that
 * cache, and the silent flow reads it back to find the signed-in account's tokens. The class also
 * builds the OIDC authorize URL that starts the authorization-code flow.
 */
package com.norberen.service.iprint.auth.azure.common;

import com.norberen.service.iprint.auth.azure.TokenCacheAspect;
import com.norberen.service.iprint.auth.common.config.AppConfigs;
import com.norberen.service.iprint.auth.common.util.HttpUtils;
import com.microsoft.aad.msal4j.AuthorizationCodeParameters;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.IClientCredential;
import com.microsoft.aad.msal4j.ITokenCacheAccessAspect;
import com.microsoft.aad.msal4j.MsalException;
import com.microsoft.aad.msal4j.OnBehalfOfParameters;
import com.microsoft.aad.msal4j.SilentParameters;
import com.microsoft.aad.msal4j.UserAssertion;
import com.nimbusds.oauth2.sdk.AuthorizationCode;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.naming.ServiceUnavailableException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureConnector extends AzureConfig implements IAadConnect {

    protected static final Logger logger = LoggerFactory.getLogger(AzureConnector.class);

    /**
     * A single file under the configuration directory, shared by every connector that caches
     * tokens.
     */
    private static final String TOKEN_CACHE_FILE = AppConfigs.CONF_DIR_PATH + "token_cache.json";

    private boolean tokenCaching = true;
    private TokenCacheAspect tokenCacheAspect;

    public AzureConnector() {
        Init();
    }

    public AzureConnector(boolean tokenCaching) {
        this.tokenCaching = tokenCaching;
        Init();
    }

    private void Init() {
        // The aspect reads the file once here; later writes from cache changes go back to the same
        // path.
        if (tokenCaching) tokenCacheAspect = new TokenCacheAspect(TOKEN_CACHE_FILE);
    }

    /**
     * Only the client-credential flow passes an aspect; the other flows call the no-argument form
     * and handle their cache through the session.
     */
    private ConfidentialClientApplication createClientApplication(ITokenCacheAccessAspect tokenCacheAccessAspect) throws Exception {
        if (tokenCacheAccessAspect != null) {
            return ConfidentialClientApplication.builder(
                    getClientId(),
                    getClientCredential())
                    .authority(getTenantAuthority())
                    .setTokenCacheAccessAspect(tokenCacheAccessAspect)
                    .build();
        } else {
            return ConfidentialClientApplication.builder(
                    getClientId(),
                    getClientCredential())
                    .authority(getTenantAuthority())
                    .build();
        }
    }

    private ConfidentialClientApplication createClientApplication() throws Exception {
        return createClientApplication(null);
    }

    private IClientCredential getClientCredential() {
        return ClientCredentialFactory.createFromSecret(getClientSecret());
    }

    @Override
    public String getAccessTokenByClientCredential() throws Exception {
        IAuthenticationResult authResult = getAuthResultByClientCredential();

        return authResult.accessToken();
    }

    //Get AuthResult using AzureAd Client Credential Flow
    @Override
    public IAuthenticationResult getAuthResultByClientCredential() throws Exception {
        try {
            ConfidentialClientApplication cca = createClientApplication(tokenCacheAspect);

            // The .default scope asks for whatever application permissions are granted to this
            // client for Microsoft Graph.
            Set<String> scopes = new HashSet<>(Arrays.asList(AadHelper.DEFAULT_SCOPE_GRAPH));

            IAuthenticationResult authResult;
            try {
                SilentParameters silentParameters = SilentParameters
                        .builder(scopes)
                        .build();
                // join wraps failures in a CompletionException. When the cache holds no usable
                // token its cause is an MsalException, which the catch below turns into a fresh
                // request.
                authResult = cca.acquireTokenSilently(silentParameters).join();
            } catch (Exception ex) {
                // Fall back to a new client credential request when the cache has no usable token
                if (ex.getCause() instanceof MsalException) {
                    ClientCredentialParameters parameters = ClientCredentialParameters
                            .builder(scopes)
                            .build();
                    authResult = cca.acquireToken(parameters).join();
                } else {
                    // Any failure that is not MSAL-caused skips the fallback and reaches the outer
                    // handler.
                    throw ex;
                }
            }

            return authResult;

        } catch (Exception ex) {
            logger.error("Exception: " + ex.getMessage());
            // Only the cause is wrapped, so the outer exception's own message survives only in the
            // log line above.
            throw new RuntimeException(ex.getCause());
        }
    }

    @Override
    public IAuthenticationResult getAuthResultByAuthCode(HttpServletRequest httpRequest, AuthorizationCode authorizationCode,
                                                         String currentUri) throws Exception {
        IAuthenticationResult authResult;
        ConfidentialClientApplication app;
        try {
            // No cache is loaded first, so the serialized cache saved below holds just the tokens
            // from this code exchange.
            app = createClientApplication();

            String authCode = authorizationCode.getValue();

            // currentUri must be the same redirect URI that was sent in the authorize request, or
            // the token endpoint refuses the code.
            AuthorizationCodeParameters parameters = AuthorizationCodeParameters.builder(authCode, new URI(currentUri))
                    .build();

            Future<IAuthenticationResult> future = app.acquireToken(parameters);
            authResult = future.get();

        } catch (ExecutionException e) {
            // Unwraps the failure from the future; failures other than ExecutionException
            // propagate unwrapped.
            throw new RuntimeException(e.getCause());
        }

        if (authResult == null) {
            throw new ServiceUnavailableException("Authentication result was null");
        }

        // Saving the cache lets getAuthResultBySilentFlow later restore it and refresh tokens for
        // this account.
        AadHelper.storeTokenCacheInSession(httpRequest, app.tokenCache().serialize());

        return authResult;
    }

    //Get AuthResult using AzureAd Silent Flow
    @Override
    public IAuthenticationResult getAuthResultBySilentFlow(HttpServletRequest httpRequest, String scope) throws Exception {

        // Throws IllegalStateException before any MSAL work when the session has no authentication
        // result.
        IAuthenticationResult result = AadHelper.getAuthSessionObject(httpRequest);

        IAuthenticationResult updatedResult;
        ConfidentialClientApplication app;
        try {
            app = createClientApplication();
            Object tokenCache = AadHelper.getSessionTokenCache(httpRequest);
            if (tokenCache != null) {
                // Without this restore the new application's cache is empty, and the silent
                // request has no cached tokens to use for the account.
                app.tokenCache().deserialize(tokenCache.toString());
            }

            SilentParameters parameters = SilentParameters.builder(
                    Collections.singleton(scope),
                    result.account()).build();

            CompletableFuture<IAuthenticationResult> future = app.acquireTokenSilently(parameters);
            updatedResult = future.get();

        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }

        // The cache is saved again because a silent call may have refreshed tokens.
        AadHelper.storeTokenCacheInSession(httpRequest, app.tokenCache().serialize());

        return updatedResult;
    }

    //Get AuthResult using AzureAd OnBehalfOf Flow
    @Override
    public String getAuthResultByOboFlow(HttpServletRequest httpRequest) throws Exception {
        IAuthenticationResult authResult;
        ConfidentialClientApplication ccApp;

        try {
            // Throws IllegalStateException when neither the session nor the request yields a
            // token, and the catch below rethrows it unchanged.
            String accessToken = getAccessTokenFromRequest(httpRequest);

            ccApp = createClientApplication();

            // Construct the user assertion from the JWT token
            UserAssertion userAssertion = new UserAssertion(accessToken);

            // Set the required scopes
            Set<String> scopes = new HashSet<String>(Arrays.asList(AadHelper.DEFAULT_SCOPE_GRAPH));

            // Build the OnBehalfOfParameters
            OnBehalfOfParameters parameters = OnBehalfOfParameters.builder(scopes, userAssertion).build();

            // Acquire access token for the given scopes using the On-Behalf-Of flow
            authResult = ccApp.acquireToken(parameters).join();
        } catch (RuntimeException ex) {
            // Rethrown as is, so IllegalStateException and the CompletionException from join keep
            // their own type.
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex.getCause());
        }

        AadHelper.storeTokenCacheInSession(httpRequest, ccApp.tokenCache().serialize());

        return authResult.accessToken();
    }

    private String getAccessTokenFromRequest(HttpServletRequest httpRequest) {
        String accessToken;
        try {
            accessToken = AadHelper.getAccessTokenFromSession(httpRequest);

        } catch (Exception ex) {
            // Any failure reading the session, including an unauthenticated one, falls back to the
            // request's bearer token.
            accessToken = HttpUtils.getAuthBearerToken(httpRequest);
        }

        if (StringUtils.isEmpty(accessToken)) {
            throw new IllegalStateException("Request does not have authentication details");
        }

        return accessToken;
    }

    @Override
    public String getOidcAuthorizeUrl(String claims, String state, String nonce, String redirectUri) throws Exception {
        String scope = "openid offline_access profile " + getApiScope();

        // Uses the tenant authority rather than the common endpoint from AzureConfig. form_post
        // returns the code as POST parameters, which containsAuthenticationCode detects. claims,
        // state and nonce are appended as given, so callers must pass values that are already fit
        // for a query string.
        String redirectUrl = getTenantAuthority()
                + "oauth2/v2.0/authorize?response_type=code&response_mode=form_post"
                + "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8")
                + "&client_id=" + this.getClientId()
                + "&scope=" + URLEncoder.encode(scope, "UTF-8")
                + (StringUtils.isEmpty(claims) ? "" : "&claims=" + claims)
                + "&prompt=select_account"
                + "&state=" + state
                + "&nonce=" + nonce;

        return redirectUrl;
    }

}
