/*
 * Authenticates an incoming HTTP request by forwarding its Authorization header to a remote
 * validation endpoint and packaging the result as an AuthAccessToken. getAuthAccessToken hands off
 * to authenticateRequest, which parses the header, picks the Bearer or Basic endpoint on the proxy
 * host and calls authenticateAuthToken to fetch the claim map. ProxyAdminConfig supplies that host
 * and, for Bearer, the backend user and password, refreshing its configuration on each call. Every
 * failure surfaces as AuthenticationException.
 */
package com.norberen.service.iprint.management.security;

import com.norberen.service.iprint.common.GlobalSettings;
import com.norberen.service.iprint.common.config.AppCredential;
import com.norberen.service.iprint.common.exceptions.AuthenticationException;
import com.norberen.service.iprint.common.util.HttpUtils;
import com.norberen.service.iprint.management.admin.common.RestClientHelper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClient;

/**
 * Provides service for validating and returning the "actual" authentication token
 * for a given request.
 */
@Service
public class AuthenticationService {
    protected Logger logger = LoggerFactory.getLogger(AuthenticationService.class);

    private final static String BEARER_TOKEN_TYPE = "Bearer";
    private final static String BASIC_TOKEN_TYPE = "Basic";
    /**
     * Claim key whose value becomes the requester and, for Basic, the backend user name.
     */
    private static final String DN = "dn";

    /**
     * Both templates take the proxy host in place of %s and always use HTTPS.
     */
    private final static String FORMAT_BEARER_TOKEN_VALIDATION_URL =
            "https://%s/iprintauth/auth/validateToken";
    private final static String FORMAT_BASIC_TOKEN_VALIDATION_URL =
            "https://%s/iprint/v2/login";

    @Autowired
    private ProxyAdminConfig proxyAdminConfig;

    public AuthAccessToken getAuthAccessToken(HttpServletRequest request) throws AuthenticationException {
        try {
            return authenticateRequest(request);
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    private AuthAccessToken authenticateRequest(HttpServletRequest request)
            throws AuthenticationException {
        try {
            String authorizationHeader = request.getHeader(HttpHeaders.AUTHORIZATION);
            String hostname = GlobalSettings.getLocalHostName();

            if(authorizationHeader != null) {
                // StringTokenizer splits on whitespace, so a header value such as Bearer abc
                // yields scheme Bearer and token abc; any further tokens are ignored.
                StringTokenizer st = new StringTokenizer(authorizationHeader);

                if(st.hasMoreTokens()) {
                    String authenticationType = st.nextToken();

                    // A header with only a scheme and no credential falls through to the failure
                    // at the end.
                    if(st.hasMoreTokens()){

                        String authToken = st.nextToken();
                        // Both schemes validate against the configured proxy host, which replaces
                        // the local host name read above.
                        hostname = proxyAdminConfig.getProxyConfig().getHost();

                        if(authenticationType.equalsIgnoreCase(BEARER_TOKEN_TYPE)) {
                            AuthAccessToken.AuthType authType = AuthAccessToken.AuthType.BEARER;
                            String authUrl = String.format(FORMAT_BEARER_TOKEN_VALIDATION_URL, hostname);
                            // The whole original header is forwarded, so the remote service sees
                            // the same scheme and credential the client sent.
                            HashMap<String, String> authClaims = authenticateAuthToken(authUrl, authorizationHeader);
                            // A Bearer token carries no password, so the backend credential is the
                            // proxy admin account.
                            String username = proxyAdminConfig.getProxyUser();
                            String password = proxyAdminConfig.getProxyPassword();
                            String requester = authClaims.get(DN);
                            AppCredential appCredential = new AppCredential(username, password, hostname);
                            return new AuthAccessToken(authType, authToken, appCredential, requester, authClaims);
                        }
                        else if(authenticationType.equalsIgnoreCase(BASIC_TOKEN_TYPE)) {
                            AuthAccessToken.AuthType authType = AuthAccessToken.AuthType.BASIC;
                            String authUrl = String.format(FORMAT_BASIC_TOKEN_VALIDATION_URL, hostname);
                            HashMap<String, String> authClaims = authenticateAuthToken(authUrl, authorizationHeader);
                            // Decodes the Basic header locally to recover the password, which is
                            // read under the key passWord.
                            HashMap<String,String> creds = HttpUtils.getBasicAuthCredentials(authorizationHeader);
                            // The user name comes from the validated dn claim rather than the
                            // decoded header, so the credential uses the name the server returned.
                            String username = authClaims.get(DN);
                            String password = creds.get("passWord");
                            String requester = authClaims.get(DN);
                            AppCredential appCredential = new AppCredential(username, password, hostname);
                            return new AuthAccessToken(authType, authToken, appCredential, requester, authClaims);
                        }
                    }
                }
            }

            // Reached for a missing or blank header, a scheme with no token, or any scheme other
            // than Bearer and Basic.
            throw new AuthenticationException("Authentication unavailable");
        }
        catch (AuthenticationException ex) {
            // Rethrown as-is so its message survives instead of being rewrapped below.
            throw ex;
        }
        catch (Exception ex){
            // Any other failure becomes an AuthenticationException carrying only the original
            // message.
            throw new AuthenticationException(ex.getMessage());
        }
    }

    /**
     * Performs a GET against authUrl with the caller's header and binds the JSON response body to
     * a map of string claims.
     */
    private HashMap<String, String> authenticateAuthToken(String authUrl, String authorizationHeader)
            throws AuthenticationException {
        try {
            RestClient restClient = RestClientHelper.getRestClient();
            ResponseEntity<HashMap<String, String>> result = restClient.get()
                    .uri(authUrl)
                    .header(HttpHeaders.AUTHORIZATION, authorizationHeader)
                    .accept(MediaType.APPLICATION_JSON)
                    .retrieve()
                    .toEntity(new ParameterizedTypeReference<>() {});

            HashMap<String, String> response = result.getBody();
            logger.debug("authenticateAuthToken(): - Token response" + response.toString());

            return response;
        }
        catch (HttpStatusCodeException ex) {
            logger.error("authenticateAuthToken(): HttpClientErrorException: " + ex.getStatusText());
            // retrieve throws for 4xx and 5xx replies by default, so the remote error body becomes
            // the exception message seen by callers.
            throw new AuthenticationException(ex.getResponseBodyAsString());
        }
        catch (Exception ex) {
            logger.error("authenticateAuthToken(): Exception: ", ex);
            // Connection failures, unreadable bodies and similar errors are logged with their
            // stack trace and rethrown with the message only.
            throw new AuthenticationException(ex.getMessage());
        }
    }
}
