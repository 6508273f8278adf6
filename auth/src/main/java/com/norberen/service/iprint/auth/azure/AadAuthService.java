package com.norberen.service.iprint.auth.azure;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.norberen.service.iprint.auth.azure.common.AadHelper;
import com.norberen.service.iprint.auth.azure.common.AzureConnector;
import com.norberen.service.iprint.auth.azure.common.CacheHelper;
import com.norberen.service.iprint.auth.azure.common.HttpClientHelper;
import com.norberen.service.iprint.auth.azure.model.DirectoryObject;
import com.norberen.service.iprint.auth.azure.model.Group;
import com.norberen.service.iprint.auth.azure.model.TokenAuthResult;
import com.norberen.service.iprint.auth.azure.model.User;
import com.norberen.service.iprint.auth.azure.persistence.AadDBService;
import com.norberen.service.iprint.auth.azure.persistence.model.OAuth2App;
import com.norberen.service.iprint.auth.common.exceptions.AuthenticationException;
import com.norberen.service.iprint.auth.common.exceptions.ConfigurationException;
import com.norberen.service.iprint.auth.common.ldap.LocalLdapRepo;
import com.norberen.service.iprint.auth.common.util.HttpUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The Azure AD side of the auth service: signs users in with the authorization code flow (the
 * result kept in the HTTP session by AadHelper), validates Azure AD tokens, reads users and groups
 * from Microsoft Graph, and keeps the app registration (OAuth2App) through AadDBService.
 *
 * The AzureConnector is built from the stored app when it is first needed, and again after the app
 * changes. Graph is called with the app's own token (client credential flow), or on behalf of the
 * user whose Bearer token the request carries. A request without a Bearer token must carry the
 * Basic credentials of a user of the local directory; callers within the service pass no request.
 */
@Service("aadAuthService")
public class AadAuthService {

    protected static Logger logger = LoggerFactory.getLogger(AadAuthService.class);

    private static final String GRAPH_API_URL = "https://graph.microsoft.com/v1.0/";
    private static final String GRAPH_VALUE_PATH = "value";

    private final AadDBService aadDBService;
    private final AadTokenValidator aadTokenValidator;
    private final HttpClientHelper httpClientHelper;
    private final CacheHelper cacheHelper;
    private final LocalLdapRepo localLdapRepo;

    private AzureConnector azureConnector;

    public AadAuthService(AadDBService aadDBService, AadTokenValidator aadTokenValidator,
                          HttpClientHelper httpClientHelper, CacheHelper cacheHelper, LocalLdapRepo localLdapRepo) {
        this.aadDBService = aadDBService;
        this.aadTokenValidator = aadTokenValidator;
        this.httpClientHelper = httpClientHelper;
        this.cacheHelper = cacheHelper;
        this.localLdapRepo = localLdapRepo;
    }

    // region Auth

    /**
     * Without a signed-in session, redirects to Azure AD's sign-in, which sends the user back to
     * this same URL with a code and the state. That callback exchanges the code and keeps the
     * result in the session. Returns the signed-in user, refreshed by the silent flow once its
     * token has expired.
     */
    public Object getAuthenticatedUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AzureConnector connector = getAzureConnector();

        if (AadHelper.containsAuthenticationCode(request)) {
            String state = request.getParameter(AadHelper.STATE);
            HashMap<String, Object> requestData = state == null ? null : cacheHelper.getRequestData(state);
            if (requestData == null) {
                throw new AuthenticationException("Sign-in failed: unknown state");
            }
            cacheHelper.removeRequestData(state);
            if (request.getParameter("error") != null) {
                throw new AuthenticationException("Sign-in failed: " + request.getParameter("error_description"));
            }

            IAuthenticationResult result = connector.getAuthResultByAuthCode(request,
                    new AuthorizationCode(request.getParameter("code")), (String) requestData.get(AadHelper.REDIRECT_URI));
            if (!requestData.get(AadHelper.NONCE).equals(getIdTokenClaims(result).getClaim(AadHelper.NONCE))) {
                throw new AuthenticationException("Sign-in failed: the ID token does not carry the nonce sent");
            }
            AadHelper.setSessionPrincipal(request, result);

        } else if (!AadHelper.isAuthenticated(request)) {
            String state = UUID.randomUUID().toString();
            String nonce = UUID.randomUUID().toString();
            String redirectUri = request.getRequestURL().toString();

            HashMap<String, Object> requestData = new HashMap<String, Object>();
            requestData.put(AadHelper.NONCE, nonce);
            requestData.put(AadHelper.REDIRECT_URI, redirectUri);
            cacheHelper.saveRequestData(state, requestData);

            response.sendRedirect(connector.getOidcAuthorizeUrl(null, state, nonce, redirectUri));
            return null;

        } else if (AadHelper.isAccessTokenExpired(request)) {
            AadHelper.setSessionPrincipal(request, connector.getAuthResultBySilentFlow(request, connector.getApiScope()));
        }

        IAuthenticationResult result = AadHelper.getAuthSessionObject(request);
        JWTClaimsSet idTokenClaims = getIdTokenClaims(result);

        TokenAuthResult user = new TokenAuthResult();
        user.setAccountId(idTokenClaims.getStringClaim("oid"));
        user.setTenantId(idTokenClaims.getStringClaim("tid"));
        user.setUsername(result.account().username());
        user.setDisplayName(idTokenClaims.getStringClaim("name"));
        user.setExpiresOn(result.expiresOnDate().getTime() / 1000);
        user.setExpiresOnDate(result.expiresOnDate());
        return user;
    }

    private JWTClaimsSet getIdTokenClaims(IAuthenticationResult result) throws Exception {
        return JWTParser.parse(result.idToken()).getJWTClaimsSet();
    }

    /**
     * Removes the sign-in from the session and sends the browser on to Azure AD's sign-out.
     */
    public void logoutSession(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AadHelper.removePrincipalFromSession(request);
        AadHelper.storeTokenCacheInSession(request, null);
        response.sendRedirect(AadHelper.LOGOUT_SESSION_ENDPOINT);
    }

    /**
     * Checks the token against Azure AD's keys and the configured tenant's issuer.
     */
    public TokenAuthResult authenticateToken(String accessToken) throws Exception {
        return aadTokenValidator.authenticateToken(accessToken, getAzureConnector().getTokenIssuer());
    }

    /**
     * Throws ConfigurationException while no complete app registration is stored.
     */
    public void checkServiceStatus() throws Exception {
        getAzureConnector();
    }

    private synchronized AzureConnector getAzureConnector() throws ConfigurationException {
        if (azureConnector == null) {
            OAuth2App oAuth2App = aadDBService.getAadOAuth2App();
            AzureConnector connector = new AzureConnector();
            if (oAuth2App == null || !connector.configure(oAuth2App.getTenantId(), oAuth2App.getClientId(),
                    oAuth2App.getClientSecret(), oAuth2App.getScope(), oAuth2App.getRedirectUri())) {
                throw new ConfigurationException("Azure AD is not configured");
            }
            azureConnector = connector;
        }
        return azureConnector;
    }

    private synchronized void resetAzureConnector() {
        azureConnector = null;
    }

    // endregion

    // region Directory Data

    /**
     * An empty filter lists every user; otherwise those whose display name starts with it.
     */
    public List<User> getAadUsers(HttpServletRequest request, String filter) throws Exception {
        return httpClientHelper.doGetJson(GRAPH_API_URL + "users" + getFilterQuery("startswith(displayName,'%s')", filter),
                getGraphAuthHeader(request), GRAPH_VALUE_PATH, new TypeReference<List<User>>() {});
    }

    public List<Group> getAadGroups(HttpServletRequest request, String filter) throws Exception {
        return httpClientHelper.doGetJson(GRAPH_API_URL + "groups" + getFilterQuery("startswith(displayName,'%s')", filter),
                getGraphAuthHeader(request), GRAPH_VALUE_PATH, new TypeReference<List<Group>>() {});
    }

    /**
     * Returns null when no group has that display name.
     */
    public Group getAadGroupByDisplayName(HttpServletRequest request, String displayName) throws Exception {
        List<Group> groups = httpClientHelper.doGetJson(GRAPH_API_URL + "groups" + getFilterQuery("displayName eq '%s'", displayName),
                getGraphAuthHeader(request), GRAPH_VALUE_PATH, new TypeReference<List<Group>>() {});
        return groups.isEmpty() ? null : groups.get(0);
    }

    public List<DirectoryObject> getObjectsByIds(HttpServletRequest request, List<String> objIds) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode body = objectMapper.createObjectNode();
        body.set("ids", objectMapper.valueToTree(objIds));
        return httpClientHelper.doPostJson(GRAPH_API_URL + "directoryObjects/getByIds", getGraphAuthHeader(request),
                body, GRAPH_VALUE_PATH, new TypeReference<List<DirectoryObject>>() {});
    }

    /**
     * Returns those of the given groups that the user is a member of.
     */
    public List<String> checkMemberGroups(HttpServletRequest request, String userId, List<String> groupIds) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode body = objectMapper.createObjectNode();
        body.set("groupIds", objectMapper.valueToTree(groupIds));
        return httpClientHelper.doPostJson(GRAPH_API_URL + "users/" + userId + "/checkMemberGroups", getGraphAuthHeader(request),
                body, GRAPH_VALUE_PATH, new TypeReference<List<String>>() {});
    }

    public List<String> checkMemberGroups(String userId, List<String> groupIds) throws Exception {
        return checkMemberGroups(null, userId, groupIds);
    }

    /**
     * The OData $filter query for the value, its quotes doubled; none for an empty value.
     */
    private static String getFilterQuery(String filterFormat, String value) {
        if (StringUtils.isEmpty(value)) {
            return "";
        }
        return "?$filter=" + URLEncoder.encode(String.format(filterFormat, value.replace("'", "''")), StandardCharsets.UTF_8);
    }

    private String getGraphAuthHeader(HttpServletRequest request) throws Exception {
        AzureConnector connector = getAzureConnector();
        String accessToken;
        if (request != null && StringUtils.startsWithIgnoreCase(request.getHeader(AadHelper.TOKEN_HEADER), AadHelper.BEARER_TOKEN_TYPE)) {
            try {
                accessToken = connector.getAuthResultByOboFlow(request);
            } catch (Exception ex) {
                throw new AuthenticationException("Bearer token refused", ex);
            }
        } else {
            if (request != null) {
                localLdapRepo.authenticateUser(request);
            }
            accessToken = connector.getAccessTokenByClientCredential();
        }
        return AadHelper.BEARER_TOKEN_TYPE + accessToken;
    }

    // endregion

    // region Configuration of the OAuth2App

    public Object getAadOAuth2App(HttpServletRequest request) throws Exception {
        localLdapRepo.authenticateUser(request);
        return aadDBService.getAadOAuth2App();
    }

    public Object getAadOAuth2App(HttpServletRequest request, String id) throws Exception {
        localLdapRepo.authenticateUser(request);
        return aadDBService.getAadOAuth2App(id);
    }

    public Object createAadOAuth2App(HttpServletRequest request, OAuth2App oAuth2App) throws Exception {
        localLdapRepo.authenticateUser(request);
        OAuth2App created = aadDBService.createAadOAuth2App(oAuth2App);
        resetAzureConnector();
        return created;
    }

    public Object updateAadOAuth2App(HttpServletRequest request, String id, OAuth2App oAuth2App) throws Exception {
        localLdapRepo.authenticateUser(request);
        OAuth2App updated = aadDBService.updateAadOAuth2App(id, oAuth2App);
        resetAzureConnector();
        return updated;
    }

    public void deleteAadOAuth2App(HttpServletRequest request, String id) throws Exception {
        localLdapRepo.authenticateUser(request);
        aadDBService.deleteAadOAuth2App(id);
        resetAzureConnector();
    }

    // endregion
}
