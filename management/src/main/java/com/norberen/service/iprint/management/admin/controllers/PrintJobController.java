/*
 * Exposes print-job administration under /job. It lists a printer's jobs and pauses, resumes,
 * promotes or deletes jobs described by a PrintJobRequest body. Each handler resolves a Credential
 * from the servlet request through ServiceAuthenticator, passes it with the request data to
 * PrintJobService, and lets the returned ListResponse or MultiStatusResponse build its own
 * ResponseEntity. An OperationException from either step is answered with its ErrorResponse's own
 * entity instead of propagating. Other exceptions are rethrown, some after logging.
 */
package com.norberen.service.iprint.management.admin.controllers;

import com.norberen.service.iprint.management.admin.exception.OperationException;
import com.norberen.service.iprint.management.admin.ipp.JobInfoEx;
import com.norberen.service.iprint.management.admin.services.PrintJobService;
import com.norberen.service.iprint.management.admin.services.ServiceAuthenticator;
import com.norberen.service.iprint.management.request.dto.AdvancedFilterRequest;
import com.norberen.service.iprint.management.request.dto.PrintJobRequest;
import com.norberen.service.iprint.management.response.dto.ErrorResponse;
import com.norberen.service.iprint.management.response.dto.ListResponse;
import com.norberen.service.iprint.management.response.dto.MultiStatusResponse;
import com.novell.service.iPrint.infrastructure.credStore.Credential;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/job")
public class PrintJobController  {

	/**
	 * Fixed to the PrintJobController category; only listJobs, listJobsFilter, promoteJob and
	 * deleteJob write to it, each just before rethrowing an exception that is not an
	 * OperationException.
	 */
	protected Logger logger = LoggerFactory.getLogger(PrintJobController.class);
	
	@Autowired
	private PrintJobService printJobService;

	@Autowired
	private ServiceAuthenticator serviceAuthenticator;

	/**
	 * GET /job/list/{printer-name} passes null where the PUT form of the same path passes its
	 * AdvancedFilterRequest, so both routes share one service method.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/list/{printer-name}", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> listJobs(HttpServletRequest request, @PathVariable("printer-name") String printerName) throws Exception {
		try {
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			ListResponse<JobInfoEx> response = printJobService.listJobs(creds, printerName, null);
			return response.toResponseEntity();
		} catch (OperationException ex) {
			// Errors the service raises as OperationException are answered with the
			// ErrorResponse's own entity rather than reaching Spring's exception handling.
			ErrorResponse errorResponse = ex.getErrorResponse();
			return errorResponse.toResponseEntity();
		} catch (Exception ex) {
			logger.error("PrintJobController::listJobs() - Exception in listing jobs: ", ex);
			throw ex;
		}
	}

	/**
	 * Same path as listJobs but mapped to PUT, so the validated AdvancedFilterRequest comes as the
	 * JSON body; a body failing its constraints is rejected by Spring before the service is
	 * called.
	 */
	@RequestMapping(method = RequestMethod.PUT, value = "/list/{printer-name}", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> listJobsFilter(HttpServletRequest request,
	                                             @PathVariable("printer-name") String printerName,
	                                             @Valid @RequestBody AdvancedFilterRequest advancedFilterRequest) throws Exception {
		try {
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			ListResponse<JobInfoEx> response = printJobService.listJobs(creds, printerName, advancedFilterRequest);
			return response.toResponseEntity();
		} catch (OperationException ex) {
			ErrorResponse errorResponse = ex.getErrorResponse();
			return errorResponse.toResponseEntity();
		} catch (Exception ex) {
			logger.error("PrintJobController::listJobs() - Exception in listing jobs: ", ex);
			throw ex;
		}
	}

	/**
	 * The four job actions share one shape: a validated PrintJobRequest body goes in, and a
	 * MultiStatusResponse comes out whose own toResponseEntity decides the status.
	 */
	@RequestMapping(method = RequestMethod.PUT, value = "/pause", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> pauseJob(HttpServletRequest request,
			@Valid @RequestBody PrintJobRequest jobRequest) throws Exception {
		try {
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			MultiStatusResponse response = printJobService.pauseJob(creds, jobRequest);
			return response.toResponseEntity();
		} catch (OperationException ex) {
			ErrorResponse errorResponse = ex.getErrorResponse();
			return errorResponse.toResponseEntity();
		} catch (Exception ex) {
			throw ex;
		}
	}

	@RequestMapping(method = RequestMethod.PUT, value = "/resume", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> resumeJob(HttpServletRequest request,
			@Valid @RequestBody PrintJobRequest jobRequest) throws Exception {
		try {
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			MultiStatusResponse response = printJobService.resumeJob(creds, jobRequest);
			return response.toResponseEntity();
		} catch (OperationException ex) {
			ErrorResponse errorResponse = ex.getErrorResponse();
			return errorResponse.toResponseEntity();
		} catch (Exception ex) {
			throw ex;
		}
	}

	@RequestMapping(method = RequestMethod.PUT, value = "/promote", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> promoteJob(HttpServletRequest request,
			@Valid @RequestBody PrintJobRequest jobRequest) throws Exception {
		try {
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			MultiStatusResponse response = printJobService.promoteJob(creds, jobRequest);
			return response.toResponseEntity();
		} catch (OperationException ex) {
			ErrorResponse errorResponse = ex.getErrorResponse();
			return errorResponse.toResponseEntity();
		} catch (Exception ex) {
			logger.error("PrintJobController::promoteJobs()- Exception in promoteJob call: ", ex);
			throw ex;
		}
	}

	/**
	 * DELETE /job/delete carries its PrintJobRequest as a body, so clients must send JSON with the
	 * DELETE, unlike the PUT used by pause, resume and promote.
	 */
	@RequestMapping(method = RequestMethod.DELETE, value = "/delete", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> deleteJob(HttpServletRequest request, @Valid @RequestBody PrintJobRequest jobRequest) throws Exception {
		try {
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			MultiStatusResponse response = printJobService.deleteJob(creds, jobRequest);
			return response.toResponseEntity();
		} catch (OperationException ex) {
			ErrorResponse errorResponse = ex.getErrorResponse();
			return errorResponse.toResponseEntity();
		} catch (Exception ex) {
			logger.error("PrintJobController::deleteJob()- Exception in deleteJob call: ", ex);
			throw ex;
		}
	}
}
