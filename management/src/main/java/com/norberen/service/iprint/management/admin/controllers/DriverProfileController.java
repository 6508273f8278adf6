/*
 * Serves GET /profile/list. The handler resolves credentials, asks DriverProfileService for a
 * ListResponse of DriverProfileInfo, and lets that object build the response. An
 * OperationException is turned into its own ErrorResponse and status; other exceptions are logged
 * and rethrown.
 */
package com.norberen.service.iprint.management.admin.controllers;

import com.norberen.service.iprint.management.admin.exception.OperationException;
import com.norberen.service.iprint.management.admin.services.DriverProfileService;
import com.norberen.service.iprint.management.admin.services.ServiceAuthenticator;
import com.norberen.service.iprint.management.response.dto.DriverProfileInfo;
import com.norberen.service.iprint.management.response.dto.ErrorResponse;
import com.norberen.service.iprint.management.response.dto.ListResponse;
import com.novell.service.iPrint.infrastructure.credStore.Credential;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest Controller to handle incoming requests to operate on driver profiles
 */
@RestController
@RequestMapping("/profile")
public class DriverProfileController {
    /**
     * The logger is named after DriverStoreController, so this class's log lines appear under that
     * category.
     */
    protected Logger logger = LoggerFactory.getLogger(DriverStoreController.class);

    // Service authenticator to validate incoming requests that require authorization
    @Autowired
    private ServiceAuthenticator serviceAuthenticator;

    @Autowired
    private DriverProfileService driverProfileService;

    @RequestMapping(method = RequestMethod.GET, value = "/list", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    ResponseEntity<Object> listDriverProfiles(HttpServletRequest request) throws Exception {
        logger.debug("DriverStoreController::listDriverProfiles(): - invoked.");

        try {
            // An OperationException raised while resolving credentials gets the same error
            // translation as one raised by the service.
            Credential creds = serviceAuthenticator.getRequestCredentials(request);

            ListResponse<DriverProfileInfo> response = driverProfileService.getDriverProfileList(creds);
            return response.toResponseEntity();
        } catch(OperationException ex) {
            ErrorResponse errorResponse = ex.getErrorResponse();
            // The service chooses the status: if the ErrorResponse carries 403, the client
            // receives 403 with that body.
            return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
        }
        catch(Exception ex) {
            // The exception object is passed to the logger so its stack trace is kept, then
            // rethrown for Spring to handle.
            logger.error("DriverStoreController::listDriverProfiles(): - Exception in listing Driver Store in controller: ", ex);
            throw ex;
        }
    }
}
