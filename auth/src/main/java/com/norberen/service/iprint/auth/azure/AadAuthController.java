package com.norberen.service.iprint.auth.azure;

import com.norberen.service.iprint.auth.azure.model.DirectoryObject;
import com.norberen.service.iprint.auth.azure.model.Group;
import com.norberen.service.iprint.auth.azure.model.TokenAuthResult;
import com.norberen.service.iprint.auth.azure.model.User;
import com.norberen.service.iprint.auth.azure.persistence.model.OAuth2App;
import com.norberen.service.iprint.auth.common.Status;
import com.norberen.service.iprint.auth.common.exceptions.AuthenticationException;
import com.norberen.service.iprint.auth.common.exceptions.ConfigurationException;
import com.norberen.service.iprint.auth.common.util.HttpUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/iprintauth/aad")
public class AadAuthController {

    protected static Logger logger = LoggerFactory.getLogger(AadAuthController.class);

    private final AadAuthService aadAuthService;

    /**
     * The service is injected through the constructor and kept final.
     */
    public AadAuthController(AadAuthService aadAuthService) {
        this.aadAuthService = aadAuthService;
    }

    // region Auth Apis

    /**
     * Get user details if authenticated.
     *
     * @param request  -
     * @param response -
     * @return - the result of the authentication service.
     * @throws Exception -
     */
    @RequestMapping(value = "/login", produces = MediaType.APPLICATION_JSON_VALUE)
    public Object loginUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return aadAuthService.getAuthenticatedUser(request, response);
    }

    /**
     * Sign out user from current session.
     *
     * @param request  -
     * @param response -
     * @throws Exception -
     */
    @RequestMapping("/logout")
    public Object signOut(HttpServletRequest request, HttpServletResponse response) throws Exception {
        aadAuthService.logoutSession(request, response);
        // This is reached only if logoutSession returns normally; its exceptions propagate to the
        // caller.
        return Status.SuccessStatus("Logout-Success");
    }

    /**
     * Verify if the Bearer token included in HttpHeader is valid.
     *
     * @param request -
     * @return the @{@link TokenAuthResult} of the validation.
     * @throws Exception an {@link AuthenticationException} if validation fails.
     */
    @RequestMapping(value = "/validateToken", produces = MediaType.APPLICATION_JSON_VALUE)
    public TokenAuthResult verifyToken(HttpServletRequest request) throws Exception {
        try {
            // 1. Get bearer token from HttpHeader.
            var authToken = HttpUtils.getAuthBearerToken(request);
            // 2. Get result of ValidateToken.
            return aadAuthService.authenticateToken(authToken);
        } catch (Exception ex) {
            // Every failure, including a missing or malformed bearer header, becomes an
            // AuthenticationException with the cause kept, so the handler in this controller
            // answers 401.
            throw new AuthenticationException("Token validation failed", ex);
        }
    }

    // endregion

    // region Directory Data Apis

    /**
     * Get specific users from Graph Api.
     *
     * @param filter  the string filter use to filter users.
     * @param request -
     * @return a list of @{@link User} entity.
     * @throws Exception -
     */
    @RequestMapping(value = "/users", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public List<User> getUsersFromGraph(@RequestParam(value = "filter", required = false) String filter,
                                        @RequestParam(value = "showAll", required = false) boolean showAll,
                                        HttpServletRequest request)
            throws Exception {
        // A missing "showAll" binds as false, so a request must carry a non-empty filter unless
        // showAll is true. With showAll set, a null or empty filter reaches the service unchanged;
        // showAll itself is not passed on.
        if (!StringUtils.isNotEmpty(filter) && !showAll) {
            // This maps to no HTTP status in this controller, since only configuration and
            // authentication exceptions have handlers here.
            throw new InvalidParameterException("Invalid Parameter. Paramter \"filter\" is null or empty.");
        }

        return aadAuthService.getAadUsers(request, filter);
    }

    /**
     * Get specific groups from Graph Api.
     * Get the details of groups.
     *
     * @param filter  the string to be included in the search criteria, can be
     *                null or empty when showAll is set.
     * @param request -
     * @return a list of @{@link Group} entity.
     * @throws Exception -
     */
    @RequestMapping(value = "/groups", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public List<Group> getGroupsFromGraph(@RequestParam(value = "filter", required = false) String filter,
                                          @RequestParam(value = "showAll", required = false) boolean showAll,
                                          HttpServletRequest request) throws Exception {
        if (!StringUtils.isNotEmpty(filter) && !showAll) {
            throw new InvalidParameterException("Invalid Parameter. Parameter \"filter\" is null or empty.");
        }

        return aadAuthService.getAadGroups(request, filter);
    }

    /**
     * Get the group whose displayName is equal to given search text.
     *
     * @param displayName the string to search by displayName, cannot be
     *                    null or empty string.
     * @param request     -
     * @return -
     * @throws Exception -
     */
    @RequestMapping(value = "/groups/getByDisplayName", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public Group getGroupByDisplayName(@RequestParam(value = "displayName", required = true) String displayName, HttpServletRequest request) throws Exception {
        // required = true only makes Spring reject a missing parameter; an empty value still
        // arrives and is refused here.
        if (StringUtils.isNotEmpty(displayName)) {
            return aadAuthService.getAadGroupByDisplayName(request, displayName);
        } else {
            throw new InvalidParameterException("Invalid Parameter. Parameter \"displayName\" is null or empty.");
        }
    }

    /**
     * Gets a list of directory objects, like users and directory groups,
     * using their ids.
     *
     * @param objIds      the array of string value, in split by comma.
     *                    e.g:"id1,id2,id3" as an example.
     * @param requestBody -
     * @param request     -
     * @return a list of @{@link DirectoryObject} entity.
     * @throws Exception -
     */
    @RequestMapping("/objectsByIds")
    public List<DirectoryObject> getGraphObjects(
            @RequestParam(value = "Ids", required = false) String objIds,
            @RequestBody(required = false) Map<String, Object> requestBody,
            HttpServletRequest request) throws Exception {
        List<String> listObjIds = null;
        // The ids from the request body take precedence over the comma separated parameter.
        if (requestBody != null && !requestBody.isEmpty()) {
            // A non-empty body wins even when it has no "Ids" key; the list is then null and the
            // "Ids" query parameter is ignored. A value that is not a List fails this cast with
            // ClassCastException.
            listObjIds = (List<String>) requestBody.get("Ids");

        } else if (!StringUtils.isEmpty(objIds)) {
            listObjIds = new ArrayList<String>();
            // Each id is trimmed, and empty entries between commas are kept: " a, b,,c," gives
            // ["a", "b", "", "c"], because split drops only trailing empty strings.
            for (String id : objIds.split(",")) {
                listObjIds.add(id.trim());
            }
        }

        // The list is null when neither the body nor the "Ids" parameter supplies ids.
        return aadAuthService.getObjectsByIds(request, listObjIds);
    }

    /**
     * Checks which of the given groups the user is a member of.
     *
     * @param userId      the id of user.
     * @param groupIds    the array of string value, in split by comma.
     *                    e.g:"id1,id2,id3" as an example.
     * @param requestBody -
     * @param httpRequest -
     * @return -
     * @throws Exception -
     */
    @RequestMapping(value = "/checkMemberGroups", produces = MediaType.APPLICATION_JSON_VALUE)
    public List<String> checkMemberGroups(
            @RequestParam(value = "userId", required = false) String userId,
            @RequestParam(value = "groupIds", required = false) String groupIds,
            @RequestBody(required = false) Map<String, Object> requestBody,
            HttpServletRequest httpRequest) throws Exception {
        List<String> listGroupIds = null;
        // Same input handling as "getGraphObjects"; the request body also supplies the userId.
        if (requestBody != null && !requestBody.isEmpty()) {
            // A non-empty body replaces both query parameters, so userId becomes null here if the
            // body has no "userId" key, even when one was given in the query.
            userId = (String) requestBody.get("userId");
            listGroupIds = (List<String>) requestBody.get("groupIds");

        } else if (!StringUtils.isEmpty(groupIds)) {
            listGroupIds = new ArrayList<String>();
            for (String id : groupIds.split(",")) {
                listGroupIds.add(id.trim());
            }
        }
        // Either argument may be null when it was not supplied.
        return aadAuthService.checkMemberGroups(httpRequest, userId, listGroupIds);
    }
    // endregion

    // region Configuration Apis for OAuth2App

    @RequestMapping(value = "/configuration", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public Object getAadConfiguration(HttpServletRequest request) throws Exception {
        return aadAuthService.getAadOAuth2App(request);
    }

    /**
     * This overload differs from the one above only by the {id} path segment; both use GET.
     */
    @RequestMapping(value = "/configuration/{id}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public Object getAadConfiguration(@PathVariable(value = "id") String id, HttpServletRequest request) throws Exception {
        return aadAuthService.getAadOAuth2App(request, id);
    }

    @RequestMapping(value = "/configuration", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public Object createAadConfiguration(@RequestBody OAuth2App oAuth2App, HttpServletRequest request) throws Exception {
        return aadAuthService.createAadOAuth2App(request, oAuth2App);
    }

    @RequestMapping(value = "/configuration/{id}", method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE)
    public Object updateAadConfiguration(@PathVariable(value = "id") String id,
                                         @RequestBody OAuth2App oAuth2App_up, HttpServletRequest request)
            throws Exception {
        return aadAuthService.updateAadOAuth2App(request, id, oAuth2App_up);
    }

    /**
     * A void return sends no response body.
     */
    @RequestMapping(value = "/configuration/{id}", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
    public void deleteAadConfiguration(@PathVariable(value = "id") String id, HttpServletRequest request) throws Exception {
        aadAuthService.deleteAadOAuth2App(request, id);
    }

    /**
     * Exception handler for configuration errors in this controller.
     *
     * @param ex -
     * @return -
     */
    @ExceptionHandler(ConfigurationException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    protected String handleConfigurationException(Exception ex) {
        // The exception message is returned to the caller as the 500 response body.
        return "Exception: " + ex.getMessage();
    }

    /**
     * Only exceptions thrown by this controller's handlers reach this method.
     */
    @ExceptionHandler(AuthenticationException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    protected String handleAuthenticationException(Exception ex, HttpServletResponse response) {
        // A 401 response carries a WWW-Authenticate challenge; this one names the Basic scheme
        // with a fixed realm.
        response.addHeader("WWW-Authenticate", "Basic realm=\"Micro Focus iPrint\"");
        return "Exception: " + ex.getMessage();
    }

    // endregion
}
