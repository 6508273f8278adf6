package com.norberen.service.iprint.auth.authentication.controllers;

import com.norberen.service.iprint.auth.authentication.exceptions.LicenseException;
import com.norberen.service.iprint.auth.authentication.repo.PrinterAccess;
import com.norberen.service.iprint.auth.authentication.services.AuthServiceFactory;
import com.norberen.service.iprint.auth.authentication.services.impl.LdapPrinterRepoService;
import com.norberen.service.iprint.auth.authentication.tokens.AuthToken;
import com.norberen.service.iprint.auth.authentication.tokens.BasicAuthToken;
import com.norberen.service.iprint.auth.common.exceptions.AuthenticationException;
import com.norberen.service.iprint.auth.common.exceptions.AuthorizationException;
import com.norberen.service.iprint.auth.common.exceptions.ConfigurationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/iprintauth/auth")
public class AuthRestController {
    private final static Logger logger = LoggerFactory.getLogger(AuthRestController.class );

    private final static String REQUESTING_USER = "requestingUser";
    private final static String PRINTER_URIS = "printerURIs";

    @Autowired
    AuthServiceFactory authServiceFactory;

    @Autowired
    LdapPrinterRepoService ldapPrintRepoService;

    @RequestMapping(method= RequestMethod.GET,produces="application/json",value = "/login")
    public Object authenticateUser(HttpServletRequest request) throws Exception {

        AuthToken authToken = authServiceFactory.getAuthToken(request);
        Object userInfo = authToken.getService().authenticateUser(request, authToken);
        return userInfo;
    }

    @RequestMapping(method = RequestMethod.GET,produces="application/json",value = "/checkUserAccess")
    public Object checkUserAccess(@RequestParam(value="userId", required=true) String userId, HttpServletRequest request) throws Exception {

        AuthToken authToken = authServiceFactory.getAuthToken(request);
        String requestingUser = userId;

        Object retObj = null;
        try {
            if(requestingUser != null && !requestingUser.isEmpty()){
                retObj = authServiceFactory.getAuthorizationService(requestingUser).checkUserAccess(request, requestingUser);
            }
            else if(authToken != null){
                retObj = authServiceFactory.getAuthorizationService(authToken).checkUserAccess(authToken);
            }
            return retObj;
        } catch(LicenseException ex) {
            logger.warn("Exception: [ENTITLEMENT_CHECK_FAILED]", ex);
            throw ex;
        }
    }

    @RequestMapping(method = RequestMethod.POST,produces="application/json",value = "/checkPrinterAccess")
    public Object checkPrinterAccess(@RequestBody Map<String, Object> requestBody, HttpServletRequest request) throws Exception {

        AuthToken authToken = authServiceFactory.getAuthToken(request);
        String requestingUser = (String) requestBody.get(REQUESTING_USER);
        List<String> printers = (List<String>) requestBody.get(PRINTER_URIS);
        List<String> authorizedPrinters = null;

        if(requestingUser != null && !requestingUser.isEmpty()) {
            authorizedPrinters = authServiceFactory.getAuthorizationService(requestingUser).checkPrinterAccess(request, requestingUser, printers);
        }
        else if(authToken != null) {
            authorizedPrinters = authServiceFactory.getAuthorizationService(authToken).checkPrinterAccess(authToken, printers);
        }

        Map<String, List> accessResponse = new HashMap<String, List>();
        accessResponse.put(PRINTER_URIS, authorizedPrinters);
        return accessResponse;
    }

    @RequestMapping(method = RequestMethod.POST,produces="application/json",value = "/getPrinterACL")
    public Object getPrinterACL(@RequestBody PrinterAccess printerAccess, HttpServletRequest request) throws com.norberen.service.iprint.auth.common.exceptions.AuthenticationException {
        try {
            BasicAuthToken authToken = (BasicAuthToken) authServiceFactory.getAuthToken(request);
            String printerUri = printerAccess.getPrinterUri();
            return ldapPrintRepoService.getPrinterACLs(printerUri, authToken.getUsername(), authToken.getPassword());
        } catch(Exception ex) {
            logger.error("Exception: " + ex.getMessage());
            throw ex;
        }
    }

    @RequestMapping(method = RequestMethod.POST,produces="application/json",value = "/updatePrinterACL")
    public Object updatePrinterACL(@RequestBody PrinterAccess printerAccess, HttpServletRequest request) throws com.norberen.service.iprint.auth.common.exceptions.AuthenticationException{
        try {
            BasicAuthToken authToken = (BasicAuthToken) authServiceFactory.getAuthToken(request);
            return ldapPrintRepoService.updatePrinterACLs(printerAccess, authToken.getUsername(), authToken.getPassword());
        } catch(Exception ex) {
            logger.error("Exception: " + ex.getMessage());
            throw ex;
        }
    }

    @ExceptionHandler({ LicenseException.class })
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    protected String handleInternalException(Exception ex) {
        return "Internal Server Exception: " + ex.getMessage();
    }

    @ExceptionHandler({ ConfigurationException.class })
    @ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
    protected String handleConfigurationException(Exception ex) {
        return "Exception: " + ex.getMessage();
    }

    @ExceptionHandler({ AuthenticationException.class, AuthorizationException.class })
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    protected String handleAuthenticationException(Exception ex, HttpServletResponse response) {
        response.addHeader("WWW-Authenticate", "Basic realm=\"Example Print Service\"");
        return "Exception: " + ex.getMessage();
    }
}
