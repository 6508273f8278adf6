/*
 * Static helpers that keep sign-in state in the servlet session: an MSAL authentication result
 * under one attribute and a serialized token cache under another. Writers and readers must share
 * these attribute names. getAuthSessionObject is the one accessor that requires an authenticated
 * session, and the token and expiry helpers go through it. Further helpers spot an authorization
 * response or a bearer header on a request and check redirect targets against an allowed list.
 * getSession() with no argument creates a session when none exists, so even read-only calls here
 * can start one.
 */
package com.norberen.service.iprint.auth.azure.common;

import com.microsoft.aad.msal4j.IAuthenticationResult;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Serializable;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AadHelper implements Serializable {

    private static final String PRINCIPAL_SESSION_NAME = "principal";
    private static final String TOKEN_CACHE_SESSION_ATTRIBUTE = "token_cache";

    /**
     * Microsoft identity platform v2 sign-out endpoint on the multi-tenant "common" path.
     */
    public static final String LOGOUT_SESSION_ENDPOINT = "https://login.microsoftonline.com/common/oauth2/v2.0/logout";

    public static final String STATE = "state";
    public static final String NONCE = "nonce";
    public static final String REDIRECT_URI = "redirect_uri";
    public static final String AUTH_TOKEN_CODE = "ac";

    public static final String AUTH_JWT_TOKEN = "auth-jwt-token";
    public static final String TOKEN_HEADER = "Authorization";
    /**
     * The trailing space is part of the prefix that containsAuthorizationToken matches.
     */
    public static final String BEARER_TOKEN_TYPE = "Bearer ";

    /**
     * MSAL adds openid and profile by itself, so only User.Read takes effect if these are passed
     * as token scopes.
     */
    public static final String[] DEFAULT_SCOPE = {"openid", "User.Read", "profile"};
    public static final String DEFAULT_SCOPE_GRAPH = "https://graph.microsoft.com/.default";

    public static void storeTokenCacheInSession(HttpServletRequest httpServletRequest,
                                                String tokenCache) {
        httpServletRequest.getSession()
                .setAttribute(TOKEN_CACHE_SESSION_ATTRIBUTE, tokenCache);
    }

    public static Object getSessionTokenCache(HttpServletRequest httpRequest) {
        return httpRequest.getSession().getAttribute(TOKEN_CACHE_SESSION_ATTRIBUTE);
    }

    public static void setSessionPrincipal(HttpServletRequest httpRequest, IAuthenticationResult result) {
        httpRequest.getSession().setAttribute(PRINCIPAL_SESSION_NAME, result);
    }

    public static void removePrincipalFromSession(HttpServletRequest httpRequest) {
        httpRequest.getSession().removeAttribute(PRINCIPAL_SESSION_NAME);
    }

    public static boolean isAuthenticated(HttpServletRequest request) {
        // Only checks for a non-null value, whereas getAuthSessionObject also requires the value
        // to be an IAuthenticationResult.
        return (request.getSession().getAttribute(PRINCIPAL_SESSION_NAME) != null);
    }

    public static String getAccessTokenFromSession(HttpServletRequest httpRequest) {

        IAuthenticationResult authResult = getAuthSessionObject(httpRequest);
        // Throws IllegalStateException from getAuthSessionObject when the session holds no
        // authentication result.
        return authResult.accessToken();
    }

    public static IAuthenticationResult getAuthSessionObject(HttpServletRequest httpRequest) {

        Object principalSession = httpRequest.getSession().getAttribute(PRINCIPAL_SESSION_NAME);
        if (principalSession instanceof IAuthenticationResult) {
            return (IAuthenticationResult) principalSession;
        } else {
            throw new IllegalStateException("Session is not authenticated");
        }
    }

    public static boolean containsAuthenticationCode(HttpServletRequest httpRequest) {

        Map<String, String[]> httpParameters = httpRequest.getParameterMap();
        boolean isPostRequest = httpRequest.getMethod().equalsIgnoreCase("POST");
        boolean containsErrorData = httpParameters.containsKey("error");
        boolean containIdToken = httpParameters.containsKey("id_token");
        boolean containsCode = httpParameters.containsKey("code");

        // code or id_token counts for any HTTP method, but error counts only on POST; for example,
        // a GET carrying only error=access_denied returns false.
        return (isPostRequest && containsErrorData) || containsCode || containIdToken;
    }

    static boolean containsAuthorizationToken(HttpServletRequest request) {
        String authHeader = request.getHeader(TOKEN_HEADER);
        // The match is case-sensitive and needs the space: "Bearer abc" passes, while "bearer abc"
        // and "Bearerabc" do not.
        return (authHeader != null && authHeader.startsWith(BEARER_TOKEN_TYPE));
    }

    public static boolean isAccessTokenExpired(HttpServletRequest httpRequest) {
        IAuthenticationResult result = AadHelper.getAuthSessionObject(httpRequest);
        // True once the stored expiry is earlier than the current time; an unauthenticated session
        // throws instead of returning.
        return result.expiresOnDate().before(new Date());
    }

    /**
     * Only a relative URI (no scheme, no host) is allowed, and its decoded path is compared by
     * prefix; for example, /app/home matches an allowed entry /app, https://other.host/app/home does
     * not. Empty input, unparsable input, or a URI without a path returns false.
     */
    public static boolean isAllowedRedirectUrl(String redirectUri, List<String> allowedUrls) {
        boolean allowedRedirection = false;

        try {
            if (!StringUtils.isEmpty(redirectUri)) {
                // Decoding comes before parsing, so an encoded value such as %2F%2Fhost%2Fapp
                // becomes //host/app, which has an authority and is refused.
                redirectUri = URLDecoder.decode(redirectUri, "UTF-8");

                URI uri = new URI(redirectUri);
                String redirect_path = uri.getPath();

                for (String allowedUrl : allowedUrls) {
                    // Comparison is by plain string prefix, so /application also matches an
                    // allowed entry /app. An empty allowedUrls list leaves the result false.
                    if (uri.getScheme() == null && uri.getRawAuthority() == null && redirect_path.startsWith(allowedUrl)) {
                        allowedRedirection = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            //ignore error
        }

        return allowedRedirection;
    }

}
