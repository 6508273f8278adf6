/*
 * Serves GET /license/info. It first resolves the caller's credentials through
 * ServiceAuthenticator, so the license lookup runs only if that call returns without throwing. It
 * then returns the LicenseInfo from LicenseService with 200 OK. An OperationException from either
 * step becomes a response carrying its ErrorResponse and that response's status; any other
 * exception is logged and rethrown.
 */
package com.norberen.service.iprint.management.admin.controllers;

import com.norberen.service.iprint.management.admin.exception.OperationException;
import com.norberen.service.iprint.management.admin.services.LicenseService;
import com.norberen.service.iprint.management.admin.services.ServiceAuthenticator;
import com.norberen.service.iprint.management.response.dto.ErrorResponse;
import com.norberen.service.iprint.management.response.dto.LicenseInfo;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/license")
public class LicenseController {
	
	protected Logger logger = LoggerFactory.getLogger(LicenseController.class);
	
	@Autowired
	LicenseService licenseService;
	
	@Autowired
	ServiceAuthenticator serviceAuthenticator;
	
	@RequestMapping(method = RequestMethod.GET, value = "/info", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> getLicenseInfo(HttpServletRequest request) throws Exception {
		
		logger.debug("LicenseController::getLicenseInfo(): - invoked");
		
		try {
			// The Credential is discarded because LicenseService takes no arguments; the call is
			// kept so that a throw here stops the request before the license is read.
			serviceAuthenticator.getRequestCredentials(request);
			
			LicenseInfo licenseInfo = licenseService.getLicenseInfo();
			
			logger.debug("LicenseController::getLicenseInfo(): - done");
			
			return new ResponseEntity<>(licenseInfo, HttpStatus.OK);
		}
		catch (OperationException e) {
			// String.valueOf(e) logs only the exception's text, not its stack trace, because SLF4J
			// prints a trace only for a Throwable argument.
			logger.error("LicenseController::getLicenseInfo(): - OperationException in fetching license info: {}", String.valueOf(e));
			ErrorResponse errorResponse = e.getErrorResponse();
			return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
		}
		catch (Exception e) {
			logger.error("LicenseController::getLicenseInfo(): - Exception in fetching license info in controller: {}", String.valueOf(e));
			throw e;
		}
		
	}
}
