/*
 * Serves REST endpoints under /banners that delete, list, create, modify and assign printer
 * banners. Each handler first gets a Credential from the incoming HTTP request through
 * ServiceAuthenticator, then passes it, with data from the request body, to PrinterBannerService.
 * An OperationException from either call becomes a JSON ErrorResponse sent with the status that
 * response carries. Any other exception is logged and rethrown to Spring's error handling. Delete
 * and assign reply with the status held by their MultiStatusResponse, while list, create and
 * modify always reply 200 OK.
 */
package com.norberen.service.iprint.management.admin.controllers;

import com.norberen.service.iprint.management.admin.exception.OperationException;
import com.norberen.service.iprint.management.admin.services.PrinterBannerService;
import com.norberen.service.iprint.management.admin.services.ServiceAuthenticator;
import com.norberen.service.iprint.management.request.dto.AssignBannerRequest;
import com.norberen.service.iprint.management.request.dto.CreateBannerRequest;
import com.norberen.service.iprint.management.request.dto.ListRequest;
import com.norberen.service.iprint.management.response.dto.Banner;
import com.norberen.service.iprint.management.response.dto.ErrorResponse;
import com.norberen.service.iprint.management.response.dto.ListResponse;
import com.norberen.service.iprint.management.response.dto.MultiStatusResponse;
import com.norberen.service.iprint.management.response.dto.OperationResponse;
import com.novell.service.iPrint.infrastructure.credStore.Credential;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/banners")
public class PrinterBannerController {

	protected Logger  logger = LoggerFactory.getLogger(PrinterBannerController.class);

	/**
	 * Spring injects the service that does the banner work for every handler, together with the
	 * authenticator below.
	 */
	@Autowired
	PrinterBannerService printerBannerService;

	@Autowired
	ServiceAuthenticator serviceAuthenticator;

	@RequestMapping(method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody ResponseEntity<Object> removePrinterBanner(HttpServletRequest request,
			@RequestBody ListRequest<String> bannerRequest)
					throws Exception 
	{
		logger.debug("PrinterBannerController::removePrinterBanner(): - invoked.");
		try
		{
			// Credentials are resolved before the service is called. If resolving them throws an
			// OperationException, the service is never invoked and the caller gets that
			// exception's error response.
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			logger.debug("PrinterBannerController::removePrinterBanner(): - done.");

			MultiStatusResponse successResponse = this.printerBannerService.delete(creds, bannerRequest.getList());
			// The HTTP status is not fixed here. It comes from the MultiStatusResponse the service
			// builds, so the outcome of the batch decides the code.
			return new ResponseEntity<>(successResponse, successResponse.getHttpStatus());
		}
		catch (OperationException ex){
			logger.error("PrinterBannerController::removePrinterBanner(): - Exception in deleting banners: ", ex);
			// The ErrorResponse carries its own HTTP status, so this controller maps no error
			// codes itself.
			ErrorResponse errorResponse = ex.getErrorResponse();
			return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
		}
		catch(Exception ex)
		{
			logger.error("PrinterBannerController::removePrinterBanner(): - Exception in removing banners: ", ex);
			// The exception is rethrown unchanged after logging. The handler declares throws
			// Exception so checked exceptions can pass through.
			throw ex;
		}
	}

	/**
	 * Handles GET on /banners. It takes no body, and the listing depends only on the caller's
	 * credentials.
	 */
	@RequestMapping(method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody ResponseEntity<Object> listPrinterBanner(HttpServletRequest request) throws Exception 
	{
		logger.debug("PrinterBannerController::listPrinterBanner(): - invoked.");
		try
		{
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			logger.debug("PrinterBannerController::listPrinterBanner(): - done.");

			ListResponse<Banner> successResponse = printerBannerService.list(creds);
			// A successful listing is always answered with 200 OK, whatever the list holds,
			// including an empty one.
			return new ResponseEntity<>(successResponse, HttpStatus.OK);
		}
		catch (OperationException ex) {
			logger.error("PrinterBannerController::listPrinterBanner(): - Exception in listing banners: ", ex);
			ErrorResponse errorResponse = ex.getErrorResponse();
			return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
		}
		catch(Exception ex)
		{
			logger.error("PrinterBannerController::listPrinterBanner(): - Exception in listing banners: ", ex);
			throw ex;
		}
	}

	@RequestMapping(method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody ResponseEntity<Object> createPrinterBanner(HttpServletRequest request, @RequestBody @Valid CreateBannerRequest createBannerRequest) throws Exception
	{
		logger.debug("PrinterBannerController::createPrinterBanner(): - invoked.");
		try
		{
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			OperationResponse successResponse = printerBannerService.create(creds, createBannerRequest);
			logger.debug("PrinterBannerController::createPrinterBanner(): - done.");

			return new ResponseEntity<>(successResponse, HttpStatus.OK);
		}
		catch (OperationException ex) {
			logger.error("PrinterBannerController::createPrinterBanner(): - Exception in creating banners: ", ex);
			ErrorResponse errorResponse = ex.getErrorResponse();
			return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
		}
		catch(Exception ex)
		{
			logger.error("PrinterBannerController::createPrinterBanner(): - Exception in creating PrinterBanner in controller: ", ex);
			throw ex;
		}
	}

	/**
	 * Handles PUT on /banners. It takes the same CreateBannerRequest type as create, validated the
	 * same way, but sends it to the service's modify operation.
	 */
	@RequestMapping(method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody ResponseEntity<Object> modifyPrinterBanner(HttpServletRequest request, @RequestBody @Valid CreateBannerRequest createBannerRequest) throws Exception
	{
		logger.debug("PrinterBannerController::modifyPrinterBanner(): - invoked.");
		try
		{
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			OperationResponse successResponse = printerBannerService.modify(creds, createBannerRequest);
			logger.debug("PrinterBannerController::modifyPrinterBanner(): - done.");

			// Success is a fixed 200 OK, as in create. Only the OperationException path can return
			// another status.
			return new ResponseEntity<>(successResponse, HttpStatus.OK);			
		}
		catch (OperationException ex) {
			logger.error("PrinterBannerController::modifyPrinterBanner(): - Exception in creating banners: ", ex);
			ErrorResponse errorResponse = ex.getErrorResponse();
			return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
		}
		catch(Exception ex)
		{
			logger.error("PrinterBannerController::modifyPrinterBanner(): - Exception in modifying Printer PrinterBanner in controller: ", ex);
			throw ex;
		}
	}
	
	/**
	 * Handles PUT on /banners/assign-to-printer. The validated body names one banner and a
	 * collection of printers, and both go to the service in a single call.
	 */
	@RequestMapping(method = RequestMethod.PUT, value = "/assign-to-printer", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> assignPrinterBannerController(HttpServletRequest request, @RequestBody @Valid AssignBannerRequest bannerRequest) throws Exception {
        logger.debug("BannerController::assign(): - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            MultiStatusResponse successResponse = printerBannerService.assignBannertoPrinter(creds,bannerRequest.getBanner(), bannerRequest.getPrinters());
            logger.debug("PrinterBannerController::assign(): - done.");
            // As with delete, the status comes from the service's MultiStatusResponse and is not
            // fixed to 200.
            return new ResponseEntity<>(successResponse, successResponse.getHttpStatus());
        } catch (OperationException ex) {
            logger.error("PrinterBannerController::assign(): - Exception in assigning banners: ", ex);
            ErrorResponse errorResponse = ex.getErrorResponse();
            return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
        } catch (Exception ex) {
            logger.error("BannerController::assign(): - Exception in assigning Banner in controller: ", ex);
            throw ex;
        }
    }
}
