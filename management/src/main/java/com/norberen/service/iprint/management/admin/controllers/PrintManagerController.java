/*
 * Exposes print-manager administration as Spring REST handlers that all follow one sequence.
 * Spring binds and validates the JSON body, the handler gets the caller's Credential from the
 * servlet request through ServiceAuthenticator, and the Credential and body go to the matching
 * PrintManagerService method. The credential lookup comes first in every handler, so a failed
 * lookup stops the request before the service is called. The redirect-list and redirect handlers
 * differ: they take typed results from the service, build the ResponseEntity themselves, and turn
 * an OperationException into its ErrorResponse instead of rethrowing it.
 */
package com.norberen.service.iprint.management.admin.controllers;

import com.norberen.service.iprint.management.admin.exception.OperationException;
import com.norberen.service.iprint.management.admin.services.PrintManagerService;
import com.norberen.service.iprint.management.admin.services.ServiceAuthenticator;
import com.norberen.service.iprint.management.request.dto.CreatePSMSReqDto;
import com.norberen.service.iprint.management.request.dto.PSMDetailsRequest;
import com.norberen.service.iprint.management.request.dto.PSMModifyRequest;
import com.norberen.service.iprint.management.request.dto.PSMRequest;
import com.norberen.service.iprint.management.request.dto.PrinterRedirectInfo;
import com.norberen.service.iprint.management.request.dto.RedirectPARequest;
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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints under /psm. Each handler resolves the caller's credentials from the request
 * first, then hands them with the validated body to PrintManagerService. Most handlers return the
 * service's entity unchanged and rethrow any failure after logging it.
 */
@RestController
@RequestMapping(value = "/psm")
public class PrintManagerController {
	/**
	 * One logger per controller instance. Every handler writes a debug line on entry and an error
	 * line with the stack trace before rethrowing.
	 */
	protected Logger  logger = LoggerFactory.getLogger(PrintManagerController.class);
	
	/**
	 * Injected by Spring as a field. Every handler sends its work here once credentials are
	 * resolved, always with the Credential as the first argument.
	 */
	@Autowired
	private PrintManagerService printManagerService;
	
	/**
	 * Injected by Spring. Its getRequestCredentials is the first step in every handler, so a
	 * change to how callers are identified affects all endpoints at once.
	 */
	@Autowired
	private ServiceAuthenticator serviceAuthenticator;

	@RequestMapping(method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody ResponseEntity<Object> createPSM(HttpServletRequest request, @Valid @RequestBody CreatePSMSReqDto createPSMReq) throws Exception{
		logger.debug("PrintManagerController::createPSM(): - invoked.");
		try 
		{
			// If the credentials cannot be resolved, the exception goes to the catch below, which
			// logs it and rethrows it to the caller.
			final Credential creds = serviceAuthenticator.getRequestCredentials(request);
			// This "done" line is written before the service call runs, so it appears even when
			// the service throws. The same applies to the other handlers that log before returning
			// the service result.
			logger.debug("PrintManagerController::createPSM(): - done.");
			return printManagerService.createPSM(creds, createPSMReq);
		}
		catch(Exception ex)
		{
			logger.error("PrintManagerController::createPSM(): - Exception in creating PSM: ", ex);
			// Rethrowing leaves the HTTP status to whatever Spring handler maps the exception,
			// including an OperationException.
			throw ex;
		}
	}
	
	/**
	 * GET /psm/list takes no body, so the Credential is the only argument passed to the service.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/list", produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody ResponseEntity<Object> listPSM(HttpServletRequest request) throws Exception{
		logger.debug("PrintManagerController::listPSM(): - invoked.");
		try 
		{
			final Credential creds = serviceAuthenticator.getRequestCredentials(request);
			logger.debug("PrintManagerController::listPSM(): - done.");
			return printManagerService.listPSM(creds);
		}
		catch(Exception ex)
		{
			logger.error("PrintManagerController::listPSM(): - Exception in listing PSM: ", ex);
			throw ex;
		}
	}
	
	/**
	 * A read served over PUT so the PSM can be named in a JSON body. The status, set-default and
	 * redirect-list endpoints use the same request style.
	 */
	@RequestMapping(method = RequestMethod.PUT, value = "/details", produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody ResponseEntity<Object> psmDetails(HttpServletRequest request, @Valid @RequestBody PSMDetailsRequest psmDetailsDto) throws Exception{
		logger.debug("PrintManagerController::psmDetails(): - invoked.");
		try 
		{
			final Credential creds = serviceAuthenticator.getRequestCredentials(request);
			logger.debug("PrintManagerController::psmDetails(): - done.");
			return printManagerService.psmDetails(creds, psmDetailsDto);
		}
		catch(Exception ex)
		{
			logger.error("PrintManagerController::psmDetails(): - Exception in fetching PSM details list: ", ex);
			throw ex;
		}
	}
		
	/**
	 * DELETE carries a JSON body here. Clients and proxies that drop bodies on DELETE will not
	 * reach the service with a PSM to delete.
	 */
	@RequestMapping(method = RequestMethod.DELETE, value="/delete", produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody ResponseEntity<Object> deletePSM(HttpServletRequest request, @Valid @RequestBody PSMDetailsRequest psmDeleteReqDto) throws Exception{
		logger.debug("PrintManagerController::deletePSM(): - invoked.");
		try
		{
			final Credential creds = serviceAuthenticator.getRequestCredentials(request);
			logger.debug("PrintManagerController::deletePSM(): - done.");
			// Deleting uses the same PSMDetailsRequest type as the details read, so a client names
			// the PSM with the same JSON shape for both.
			return printManagerService.deletePSM(creds, psmDeleteReqDto);
		}
		catch(Exception ex)
		{
			logger.error("PrintManagerController::deletePSM(): - Exception in deleting PSM: ", ex);
			throw ex;
		}
	}
	
	/**
	 * Start, stop and status bind a PSMRequest, while details, delete, set-default and
	 * redirect-list bind a PSMDetailsRequest. A change to either DTO affects only the endpoints
	 * that bind it.
	 */
	@RequestMapping(method = RequestMethod.PUT, value = "/start", produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody ResponseEntity<Object> startPSM(HttpServletRequest request, @Valid @RequestBody PSMRequest psmStartReqeust) throws Exception{
		logger.debug("PrintManagerController::startPSM(): - invoked.");
		try 
		{
			final Credential creds = serviceAuthenticator.getRequestCredentials(request);
			logger.debug("PrintManagerController::startPSM(): - done.");
			return printManagerService.startPSM(creds, psmStartReqeust);
		}
		catch(Exception ex)
		{
			logger.error("PrintManagerController::startPSM(): - Exception in starting PSM: ", ex);
			throw ex;
		}
	}
	
	/**
	 * Same flow as startPSM: the PSMRequest goes to the service as received and the service's
	 * ResponseEntity is returned as it is.
	 */
	@RequestMapping(method = RequestMethod.PUT, value = "/stop", produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody ResponseEntity<Object> stopPSM(HttpServletRequest request, @Valid @RequestBody PSMRequest psmStopRequest) throws Exception
	{
		logger.debug("PrintManagerController::stopPSM(): - invoked.");
		try 
		{
			final Credential creds = serviceAuthenticator.getRequestCredentials(request);
			logger.debug("PrintManagerController::stopPSM(): - done.");
			return printManagerService.stopPSM(creds, psmStopRequest);
		}
		catch(Exception ex)
		{
			logger.error("PrintManagerController::stopPSM(): - Exception in stopping PSM: ", ex);
			throw ex;
		}
	}
	
	/**
	 * Nothing is added to the service result, so the status code and JSON of this response are
	 * whatever getPSMStatus builds.
	 */
	@RequestMapping(method = RequestMethod.PUT, value = "/status", produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody ResponseEntity<Object> getPSMStatus(HttpServletRequest request, @Valid @RequestBody PSMRequest getPsmStatusRequest) throws Exception
	{
		logger.debug("PrintManagerController::getPSMStatus(): - invoked.");
		try 
		{
			final Credential creds = serviceAuthenticator.getRequestCredentials(request);
			logger.debug("PrintManagerController::getPSMStatus(): - done.");
			return printManagerService.getPSMStatus(creds, getPsmStatusRequest);
		}
		catch(Exception ex)
		{
			logger.error("PrintManagerController::getPSMStatus(): - Exception in getting PSM status: ", ex);
			throw ex;
		}
	}
	
	@RequestMapping(method = RequestMethod.PUT, value = "/set-default", produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody ResponseEntity<Object> setDefaultPSM(HttpServletRequest request, @Valid @RequestBody PSMDetailsRequest setDefaultPSMRequest) throws Exception
	{
		logger.debug("PrintManagerController::setDefaultPSM(): - invoked.");
		try 
		{
			final Credential creds = serviceAuthenticator.getRequestCredentials(request);
			logger.debug("PrintManagerController::setDefaultPSM(): - done.");
			// The service's entity is returned directly, so whatever confirmation or error body it
			// builds for the new default is what the client sees.
			return printManagerService.setDefaultPSM(creds, setDefaultPSMRequest);
		}
		catch(Exception ex)
		{
			logger.error("PrintManagerController::setDefaultPSM(): - Exception in setting Default PSM: ", ex);
			throw ex;
		}
	}
	
	/**
	 * Unlike the handlers above, the service returns a typed ListResponse here, and this handler
	 * converts it to an HTTP entity itself.
	 */
	@RequestMapping(method = RequestMethod.PUT, value="/redirect-list", produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody ResponseEntity<Object> getRedirectPAList(HttpServletRequest request, 
			@Valid @RequestBody PSMDetailsRequest psmDetailsRequest)  throws Exception{
		logger.debug("PrintManagerController::getRedirectPAList(): - invoked.");
		try 
		{
			final Credential creds = serviceAuthenticator.getRequestCredentials(request);
			// Only the FQDN is taken from the body. Any other field in PSMDetailsRequest is
			// ignored by this endpoint.
			ListResponse<PrinterRedirectInfo> redirectPAListResponse = printManagerService.getRedirectPAList(creds, psmDetailsRequest.getPsmFQDN());

			logger.debug("PrintManagerController::getRedirectPAList(): - done.");
			// The done line above is written after the service call, unlike in the handlers that
			// return the service entity directly, so here it means getRedirectPAList returned
			// without throwing.
			return redirectPAListResponse.toResponseEntity();
		} catch (OperationException ex) {
			// An OperationException is caught ahead of the general handler, so it is answered from
			// its own ErrorResponse with no error log and never reaches the rethrow path. Any
			// other exception still goes there.
			ErrorResponse errorResponse = ex.getErrorResponse();
			// The HTTP status of this reply is chosen by ErrorResponse.toResponseEntity, not by a
			// Spring exception handler as on the rethrow path.
			return errorResponse.toResponseEntity();
		}
		catch(Exception ex)
		{
			logger.error("PrintManagerController::getRedirectPAList(): - Exception in getting list of redirected PA: ", ex);
			throw ex;
		}
	}
	
	/**
	 * The whole RedirectPARequest goes to the service, unlike redirect-list, which passes only the
	 * FQDN from its body.
	 */
	@RequestMapping(method = RequestMethod.PUT, value="/redirect", produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody ResponseEntity<Object> setRedirectPA(HttpServletRequest request, 
			@Valid @RequestBody RedirectPARequest redirectPARequest)  throws Exception{
		logger.debug("PrintManagerController::setRedirectPA(): - invoked.");
		try 
		{
			final Credential creds = serviceAuthenticator.getRequestCredentials(request);
			
			// The MultiStatusResponse carries the service's result for the redirect. The
			// controller only converts it, so the status chosen for the reply comes from its
			// toResponseEntity.
			MultiStatusResponse multiStatusResponse = printManagerService.setRedirectPA(creds, redirectPARequest);

			// Logged after the service call, so this line appears only when setRedirectPA returned
			// without throwing.
			logger.debug("PrintManagerController::setRedirectPA(): - done.");
			return multiStatusResponse.toResponseEntity();
		} catch (OperationException ex) {
			// Same conversion as in getRedirectPAList: the ErrorResponse carried by the exception
			// becomes the reply in place of a rethrow.
			ErrorResponse errorResponse = ex.getErrorResponse();
			return errorResponse.toResponseEntity();
		}
		catch(Exception ex)
		{
			logger.error("PrintManagerController::setRedirectPA(): - Exception in setting redirect PA: ", ex);
			throw ex;
		}
	}

	/**
	 * PSMModifyRequest is a separate body type from the one used for creation, so the fields
	 * /modify accepts are set by that DTO and its validation.
	 */
	@RequestMapping(method = RequestMethod.PUT, value="/modify", produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody ResponseEntity<Object> modifyPSM(HttpServletRequest request, @Valid @RequestBody PSMModifyRequest psmUpdateDto) throws Exception
	{
		logger.debug("PrintManagerController::modifyPSM(): - invoked.");
		try 
		{
			final Credential creds = serviceAuthenticator.getRequestCredentials(request);
			logger.debug("PrintManagerController::modifyPSM(): - done.");
			// As with the other direct handlers, the service's entity is returned unchanged, so
			// the response to a modify call is entirely built by modifyPSM.
			return printManagerService.modifyPSM(creds, psmUpdateDto);
		}
		catch(Exception ex)
		{
			logger.error("PrintManagerController::modifyPSM(): - Exception in modifying PSM attributes: ", ex);
			throw ex;
		}
	}
	
}
