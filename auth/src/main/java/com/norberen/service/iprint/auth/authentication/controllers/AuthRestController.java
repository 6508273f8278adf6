package com.norberen.service.iprint.auth.authentication.controllers;

import com.norberen.service.iprint.auth.authentication.exceptions.LicenseException;
import com.norberen.service.iprint.auth.authentication.repo.PrinterACLEntry;
import com.norberen.service.iprint.auth.authentication.repo.PrinterAccess;
import com.norberen.service.iprint.auth.authentication.services.AuthServiceFactory;
import com.norberen.service.iprint.auth.authentication.services.impl.JWTTokenService;
import com.norberen.service.iprint.auth.authentication.services.impl.LdapPrinterRepoService;
import com.norberen.service.iprint.auth.authentication.tokens.AuthToken;
import com.norberen.service.iprint.auth.authentication.tokens.BasicAuthToken;
import com.norberen.service.iprint.auth.common.GlobalSettings;
import com.norberen.service.iprint.auth.common.exceptions.AuthenticationException;
import com.norberen.service.iprint.auth.common.exceptions.AuthorizationException;
import com.norberen.service.iprint.auth.common.exceptions.ConfigurationException;
import com.norberen.service.iprint.auth.common.exceptions.InvalidTokenException;
import com.norberen.service.iprint.auth.common.util.HttpUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for authentication and printer access
 *
 */

@RestController
@RequestMapping("/iprintauth/auth")
public class AuthRestController {
    private final static Logger logger = LoggerFactory.getLogger(AuthRestController.class);
    private static final String REQUESTING_USER = "requestingUser";
    private static final String PRINTER_URIS = "printerURIs";

    @Autowired
    AuthServiceFactory authServiceFactory;

    @Autowired
    LdapPrinterRepoService ldapPrintRepoService;

    @Autowired
    JWTTokenService jwtTokenService;

    /**
     * General method to authenticate user
     * @param request http servlet request
     * @return Object user info
     */
    @RequestMapping(method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE, value = "/login")
    public Object authenticateUser(HttpServletRequest request) throws Exception {
        AuthToken authToken = authServiceFactory.getAuthToken(request);
        return authToken.getService().authenticateUser(request, authToken);
    }

    /**
     * Validate an existing jwt token
     * @param request http servlet request
     * @return Object user info
     * @throws Exception general exception
     */
    @RequestMapping(method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE, value = "/validateToken")
    public Map<String,Object> validateToken(HttpServletRequest request) throws Exception {
        try {
            String authToken = HttpUtils.getAuthBearerToken(request);
            // validate the given JWT and return the requesting user and resource id
            return jwtTokenService.validateToken(authToken);
        } catch (InvalidTokenException ex) {
            throw new AuthenticationException("Invalid bearer token: " + ex.getMessage());
        } catch (Exception ex) {
            throw new AuthenticationException("Token validation failed : " + ex.getMessage());
        }
    }

    /**
     * Method to check if the user has access to the iPrint service
     *
     * @param userId the user Id to check for access
     * @param request http servlet request
     * @return    Object user has access to print or not
     */
    @RequestMapping(method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE, value = "/checkUserAccess")
    public Object checkUserAccess(@RequestParam(value = "userId", required = true) String userId,
                                  HttpServletRequest request) throws Exception {
        AuthToken authToken = authServiceFactory.getAuthToken(request);
        String requestingUser = userId;

        Object retObj = null;
        try {
            if (requestingUser != null && !requestingUser.isEmpty()) {
                retObj = authServiceFactory.getAuthorizationService(requestingUser).checkUserAccess(request, requestingUser);
            } else if (authToken != null) {
                retObj = authServiceFactory.getAuthorizationService(authToken).checkUserAccess(authToken);
            }
        } catch (LicenseException ex) {
            logger.warn("Exception: [ENTITLEMENT_CHECK_FAILED]", ex);
            throw ex;
        }
        return retObj;
    }

    /**
     * Check if given user has access to the printers
     *
     * @param requestBody request body contains map of String requestingUser, printerURIs
     * @param request http servlet request
     * @return Object printerURIs the list of printers that user has accessed to in the request
     * @throws Exception general exception
     */
    @RequestMapping(method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE, value = "/checkPrinterAccess")
    public Object checkPrinterAccess(@RequestBody Map<String, Object> requestBody,
                                     HttpServletRequest request) throws Exception {
        AuthToken authToken = authServiceFactory.getAuthToken(request);
        String requestingUser = (String) requestBody.get(REQUESTING_USER);
        List<String> printers = (List<String>) requestBody.get(PRINTER_URIS);

        List<String> authorizedPrinters = null;

        if (requestingUser != null && !requestingUser.isEmpty()) {
            authorizedPrinters = authServiceFactory.getAuthorizationService(requestingUser).checkPrinterAccess(request, requestingUser, printers);
        } else if (authToken != null) {
            authorizedPrinters = authServiceFactory.getAuthorizationService(authToken).checkPrinterAccess(authToken, printers);
        }
        Map<String, List> accessResponse = new HashMap<>();
        accessResponse.put(PRINTER_URIS, authorizedPrinters);
        return accessResponse;
    }

    /**
     * method to query for list of users who has access to a printer
     *
     * @param printerAccess  the printerURI
     * @param request http servlet request
     * @return Object the printer acl list (user ids)
     */
    @RequestMapping(method = {RequestMethod.POST, RequestMethod.PUT}, produces = MediaType.APPLICATION_JSON_VALUE, value = "/getPrinterACL")
    public Object getPrinterACL( @RequestBody PrinterAccess printerAccess, HttpServletRequest request) throws AuthenticationException {
        try{
            BasicAuthToken authToken = (BasicAuthToken) authServiceFactory.getAuthToken(request);
            String printerUri = printerAccess.getPrinterUri();

            PrinterAccess responsePrinterAccess = ldapPrintRepoService.getPrinterACLs(printerUri,authToken.getUsername(),authToken.getPassword());

            String requestUserAgent = request.getHeader("User-Agent");
            if( !GlobalSettings.USER_AGENT_IPRINT_MANAGEMENT_SERVICE.equals(requestUserAgent) ){
                for( PrinterACLEntry aclEntry : responsePrinterAccess.getPrinterACLs() ){
                    aclEntry.setObjectType(null);
                }
            }

            return responsePrinterAccess;
        }catch(Exception ex){
            logger.error("Exception: "+ex.getMessage());
            throw ex;
        }
    }

    /**
     * method to add a acl entry to a printer
     *
     * @param printerAccess  printer uri and the acl entry to add
     * @param request http servlet request
     * @return Object status of the acl add operation
     * @throws AuthenticationException authentication failure exception
     */
    @RequestMapping(method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE, value = "/addPrinterACL")
    public Object addPrinterACL( @RequestBody PrinterAccess printerAccess, HttpServletRequest request) throws AuthenticationException {
        try{
            BasicAuthToken authToken = (BasicAuthToken) authServiceFactory.getAuthToken(request);
            return ldapPrintRepoService.addPrinterACLs(printerAccess,authToken.getUsername(),authToken.getPassword());
        }catch(Exception ex){
            logger.error("Exception: "+ex.getMessage());
            throw ex;
        }
    }

    /**
     * method to remove a acl entry from a printer
     *
     * @param printerAccess printeruri and acl entries to remove
     * @param request http servlet request
     * @return Object status of the acl remove operation
     * @throws AuthenticationException authentication failure exception
     */
    @RequestMapping(method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE, value = "/removePrinterACL")
    public Object removePrinterACL( @RequestBody PrinterAccess printerAccess, HttpServletRequest request) throws AuthenticationException {
        try{
            BasicAuthToken authToken = (BasicAuthToken) authServiceFactory.getAuthToken(request);
            return ldapPrintRepoService.removePrinterACLs(printerAccess,authToken.getUsername(),authToken.getPassword());
        }catch(Exception ex){
            logger.error("Exception: "+ex.getMessage());
            throw ex;
        }
    }

    /**
     * method to update and replace a printer acl with the given printer uri and acl entries
     *
     * @param printerAccess printer uri with acl entries to be added
     * @param request http servlet request
     * @return Object status of update operation
     * @throws AuthenticationException authentication failure exception
     */
    @RequestMapping(method = {RequestMethod.POST, RequestMethod.PUT}, produces = MediaType.APPLICATION_JSON_VALUE, value = "/updatePrinterACL")
    public Object updatePrinterACL( @RequestBody PrinterAccess printerAccess, HttpServletRequest request) throws AuthenticationException {
        try{
            BasicAuthToken authToken = (BasicAuthToken) authServiceFactory.getAuthToken(request);
            return ldapPrintRepoService.updatePrinterACLs(printerAccess,authToken.getUsername(),authToken.getPassword());
        }catch(Exception ex){
            logger.error("Exception: "+ex.getMessage());
            throw ex;
        }
    }

    // error handling
    @ExceptionHandler(LicenseException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    protected String handleInternalException(Exception ex) {
        return "Internal Server Exception: " + ex.getMessage();
    }

    @ExceptionHandler(ConfigurationException.class)
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    protected String handleConfigurationException(Exception ex) {
        return "Exception: " + ex.getMessage();
    }

    @ExceptionHandler({
            AuthenticationException.class,
            AuthorizationException.class
    })
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    protected String handleAuthenticationException(Exception ex, HttpServletResponse response) {
        response.addHeader("WWW-Authenticate", "Basic realm=\"Micro Focus iPrint\"");
        return "Exception: " + ex.getMessage();
    }

}
