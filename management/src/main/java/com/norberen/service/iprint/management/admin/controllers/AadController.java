/*
 * Exposes the /aad endpoints and passes each request, with the caller's credentials, to
 * AadService. The controller returns the entity that AadService builds. Both handlers follow the
 * same order: log the URI, resolve credentials through ServiceAuthenticator, then delegate, so
 * credential lookup always runs before any service work. An HttpStatusCodeException from either
 * step becomes a response with the same status and body. Any other exception is logged and
 * rethrown.
 */
package com.norberen.service.iprint.management.admin.controllers;

import com.norberen.service.iprint.management.admin.services.AadService;
import com.norberen.service.iprint.management.admin.services.ServiceAuthenticator;
import com.novell.service.iPrint.infrastructure.credStore.Credential;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Controller class to process incoming aad requests
 */

@RestController
@RequestMapping("/aad")
public class AadController
{
    protected Logger logger = LoggerFactory.getLogger(AadController.class);

    // Service authenticator to validate incoming requests that require authorization
    @Autowired
    private ServiceAuthenticator serviceAuthenticator;
    /**
     * Does the real work for both handlers; this class only adds credential lookup and error
     * translation.
     */
    @Autowired
    private AadService aadService;

    /**
     * One handler serves three GET paths and passes only the request on, so the service has to
     * tell the paths apart from the request itself.
     */
    @RequestMapping(method = RequestMethod.GET,
            produces = { MediaType.APPLICATION_JSON_VALUE },
            value = {"/configuration",
                    "/users",
                    "/groups"})
    public @ResponseBody ResponseEntity<Object> aadGetRequest(HttpServletRequest request) throws Exception {
        logger.info("Invoked:GET: requestURI: " + request.getRequestURI());
        try {
            // An HttpStatusCodeException thrown during this lookup is caught below and translated
            // the same way as one thrown by the service.
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            return aadService.processAadGETRequest(request, creds);
        } catch(org.springframework.web.client.HttpStatusCodeException ex) {
            // This catch must come before catch(Exception), because HttpStatusCodeException is a
            // subclass and the reverse order would not compile.
            logger.error("aadGetRequest(): HttpStatusCodeException: " + ex.getStatusText());
            return handleHttpError(ex);
        } catch(Exception ex) {
            logger.error("aadGetRequest(): Exception: " + ex.getMessage());
            // Rethrown unchanged, so Spring's exception handling, not this class, decides the
            // response.
            throw ex;
        }
    }

    /**
     * Handles PUT on four ACL paths; the body is bound as a plain Object and passed on to the
     * service without conversion.
     */
    @RequestMapping(method = RequestMethod.PUT,
            produces = { MediaType.APPLICATION_JSON_VALUE },
            value = {"/auth/getPrinterACL",
                    "/auth/addPrinterACL",
                    "/auth/removePrinterACL",
                    "/auth/updatePrinterACL"})
    public @ResponseBody ResponseEntity<Object> aadPostRequest(HttpServletRequest request,
                                                               @RequestBody Object body) throws Exception {
        logger.info("Invoked:POST: requestURI: " + request.getRequestURI());
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            return aadService.processAadPUTRequest(request, creds, body);
        } catch(org.springframework.web.client.HttpStatusCodeException ex) {
            logger.error("aadPostRequest(): HttpStatusCodeException: " + ex.getStatusText());
            return handleHttpError(ex);
        } catch(Exception ex) {
            logger.error("aadPostRequest(): Exception: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Mirrors the upstream error: a 404 from the remote call reaches the client as a 404 with the
     * same body text, returned as a string.
     */
    private ResponseEntity<Object> handleHttpError(HttpStatusCodeException ex) {
        String errorMessage = ex.getResponseBodyAsString();
        HttpStatusCode status = ex.getStatusCode();
        return ResponseEntity.status(status).body(errorMessage);
    }
}
