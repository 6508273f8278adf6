/*
 * Exposes the driver-store administration REST endpoints under /ids. Each handler turns the
 * incoming servlet request into a Credential through ServiceAuthenticator, then hands it to
 * DriverStoreService along with the bound path, query or JSON body values. The service does the
 * work and the controller only wraps the result. The first six handlers return the service's
 * ResponseEntity as is, and log then rethrow any exception. The driver, copy, move and
 * object-config handlers instead turn an OperationException into a response built from its
 * ErrorResponse, and rethrow every other exception. Nothing is kept between requests beyond the
 * injected beans.
 */
package com.norberen.service.iprint.management.admin.controllers;

import com.norberen.service.iprint.management.admin.exception.OperationException;
import com.norberen.service.iprint.management.admin.services.DriverStoreService;
import com.norberen.service.iprint.management.admin.services.ServiceAuthenticator;
import com.norberen.service.iprint.management.request.dto.AssociatePpdToPdeRequest;
import com.norberen.service.iprint.management.request.dto.CopyDSRepoRequest;
import com.norberen.service.iprint.management.request.dto.CreateIDSRequest;
import com.norberen.service.iprint.management.request.dto.IDSDetailsRequest;
import com.norberen.service.iprint.management.request.dto.ListDriverRequest;
import com.norberen.service.iprint.management.request.dto.iObjectConfig;
import com.norberen.service.iprint.management.response.dto.DriverDetails;
import com.norberen.service.iprint.management.response.dto.DriverListResponse;
import com.norberen.service.iprint.management.response.dto.ErrorResponse;
import com.norberen.service.iprint.management.response.dto.MultiStatusResponse;
import com.norberen.service.iprint.management.response.dto.OperationResponse;
import com.novell.service.iPrint.infrastructure.credStore.Credential;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ids")
public class DriverStoreController {
	/**
	 * Non-static and protected, so a subclass writing through it still logs under the
	 * DriverStoreController category, because the name is fixed here rather than taken from
	 * getClass().
	 */
	protected Logger logger = LoggerFactory.getLogger(DriverStoreController.class);
	/**
	 * Field-injected by Spring; every handler below delegates its real work to this service, so
	 * the controller itself never reads or changes the driver store.
	 */
	@Autowired
	private DriverStoreService driverStoreService;
	
	/**
	 * Resolves the Credential from each HttpServletRequest; every handler calls it before the
	 * service, so if it throws, the service call is skipped.
	 */
	@Autowired
	private ServiceAuthenticator serviceAuthenticator;
	
	
	/**
	 * POST /ids with no sub-path. The body must pass bean validation first, so a CreateIDSRequest
	 * breaking its constraints is rejected by Spring before this method runs.
	 */
	@RequestMapping(method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> createDriverStore(HttpServletRequest request, @RequestBody @Valid CreateIDSRequest createIdsReq) throws Exception {
		
		logger.debug("DriverStoreController::createDriverStore(): - invoked.");
		
		// The service builds the whole ResponseEntity, including its status; the catch only adds
		// an error log with the stack trace and rethrows, so the exception reaches Spring's
		// exception handling unchanged.
		try {
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			
			logger.debug("DriverStoreController::createDriverStore(): - done.");
			
			return driverStoreService.createDriverStore(creds, createIdsReq);
		}
		catch(Exception ex) {
			logger.error("DriverStoreController::createDriverStore(): - Exception in creating Driver Store in controller: ", ex);
			throw ex;
		}
	}
	
	/**
	 * GET /ids/list takes no input beyond the caller's credentials.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/list", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> listDriverStores(HttpServletRequest request) throws Exception {
		
		logger.debug("DriverStoreController::listDriverStores(): - invoked.");
		
		try {
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			
			logger.debug("DriverStoreController::listDriverStores(): - done.");
			
			return driverStoreService.listDriverStores(creds);
		}
		catch(Exception ex) {
			logger.error("DriverStoreController::listDriverStores(): - Exception in listing Driver Store in controller: ", ex);
			throw ex;
		}
	}
	
	/**
	 * A fetch mapped to PUT /ids/get-details: the IDSDetailsRequest comes as a validated JSON
	 * body, so clients must send PUT, not GET.
	 */
	@RequestMapping(method = RequestMethod.PUT, value = "/get-details", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> getDriverStoreDetails(HttpServletRequest request,
			@Valid @RequestBody IDSDetailsRequest idsDetailsDto) throws Exception {
		
		logger.debug("DriverStoreController::getDriverStoresDetails(): - invoked.");
		
		try {
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			
			logger.debug("DriverStoreController::getDriverStoresDetails(): - done.");
			
			return driverStoreService.getDriverStoreDetails(creds, idsDetailsDto);
		}
		catch(Exception ex) {
			logger.error("DriverStoreController::getDriverStoresDetails(): - Exception in fetching details of Driver Store in controller : ", ex);
			throw ex;
		}
	}

	/**
	 * DELETE /ids/delete reads the same IDSDetailsRequest type from the request body as
	 * get-details, so clients must send a JSON body with the DELETE.
	 */
	@RequestMapping(method = RequestMethod.DELETE, value = "/delete", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> deleteDriverStore(HttpServletRequest request,
			@Valid @RequestBody IDSDetailsRequest idsDeleteReqDto) throws Exception {
		
		logger.debug("DriverStoreController::deleteDriverStore(): - invoked.");
		
		try {
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			
			logger.debug("DriverStoreController::deleteDriverStore(): - done.");
			
			return driverStoreService.deleteDriverStore(creds, idsDeleteReqDto);
		}
		catch(Exception ex) {
			logger.error("DriverStoreController::deleteDriverStore(): - Exception in deleting Driver Store in controller: ", ex);
			throw ex;
		}

	}
	
	/**
	 * PUT /ids/status/{dsState}: the new state is the raw path segment, e.g. PUT /ids/status/abc
	 * passes "abc". The controller does not check the value; it logs it at info level and
	 * delegates.
	 */
	@RequestMapping(method = RequestMethod.PUT, value = "/status/{dsState}", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> changeDriverStoreState(HttpServletRequest request,
			@PathVariable("dsState") String state) throws Exception {
		
		logger.debug("DriverStoreController::changeDriverStoreState(): - invoked.");
		
		try {
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			logger.info("DriverStoreController::changeDriverStoreState(): - Requested driver store state: " + state);
			
			logger.debug("DriverStoreController::changeDriverStoreState(): - done.");
			
			return driverStoreService.changeDriverStoreState(creds, state);
		}
		catch(Exception ex) {
			logger.error("DriverStoreController::changeDriverStoreState(): - Exception in changing Driver Store in controller : ", ex);
			throw ex;
		}

	}
	
	/**
	 * GET /ids/status, the read counterpart of the PUT on /ids/status/{dsState}; it needs only the
	 * caller's credentials.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/status", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> getDriverStoreStatus(HttpServletRequest request) throws Exception {
		
		logger.debug("DriverStoreController::getDriverStoreStatus(): - invoked.");
		
		try {
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			
			logger.debug("DriverStoreController::getDriverStoreStatus(): - done.");
			
			return driverStoreService.getDriverStoreStatus(creds);
		}
		catch(Exception ex) {
			logger.error("DriverStoreController::getDriverStoreStatus(): - Exception in fetching status of Driver Store in controller : ", ex);
			throw ex;
		}
	}

	/**
	 * Three paths share this handler so the repository name is optional. GET /ids/drivers/list and
	 * /ids/drivers/list/ leave repoName null, while /ids/drivers/list/repoA gives "repoA". The
	 * optional resource-type query parameter, e.g. ?resource-type=x, is passed through as "x", or
	 * as null when absent.
	 */
	@RequestMapping(method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE,
			value = {"/drivers/list/{repoName}", "/drivers/list", "/drivers/list/"})
	@ResponseBody
	public ResponseEntity<Object> listDrivers(HttpServletRequest request,
			@PathVariable(value = "repoName", required = false) String repoName,
			@RequestParam(value = "resource-type", required = false) String resourceType) throws Exception {

		logger.debug("DriverStoreController::listDriversForRepo(): - invoked.");

		try {
			Credential creds = serviceAuthenticator.getRequestCredentials(request);

			logger.debug("DriverStoreController::listDriversForRepo(): - done.");

			// Unlike the handlers above, the service returns a DTO here and the controller picks
			// the status, 200 OK on success.
			DriverListResponse response = driverStoreService.listDriversForRepo(creds, repoName, resourceType);

			return response.toResponseEntity(HttpStatus.OK);
		} catch (OperationException ex) {
			// An OperationException from the authenticator or the service becomes an error
			// response instead of propagating; only other exceptions are logged and rethrown.
			ErrorResponse errorResponse = ex.getErrorResponse();
			return errorResponse.toResponseEntity();
		} catch (Exception ex) {
			logger.error("DriverStoreController::listDriversForRepo(): - Exception in listing Drivers for a Repo: ", ex);
			throw ex;
		}
	}

	/**
	 * Body-based form of listDrivers: PUT /ids/drivers/list takes the repository from
	 * ListDriverRequest and always passes a null resource type. It shares the same service method
	 * and the same OperationException handling.
	 */
	@RequestMapping(method = RequestMethod.PUT, value = "/drivers/list", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> listDriversForRepo(HttpServletRequest request,
			@RequestBody ListDriverRequest listDriverRequest) throws Exception {
		
		logger.debug("DriverStoreController::listDriversForRepo(): - invoked.");
		
		try {
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			
			logger.debug("DriverStoreController::listDriversForRepo(): - done.");
			
			DriverListResponse response = driverStoreService.listDriversForRepo(creds, listDriverRequest.getRepoName(), null);
			
			return response.toResponseEntity(HttpStatus.OK);
		} catch (OperationException ex) {
			ErrorResponse errorResponse = ex.getErrorResponse();
			return errorResponse.toResponseEntity();
		} catch (Exception ex) {
			logger.error("DriverStoreController::listDriversForRepo(): - Exception in listing Drivers for a Repo: ", ex);
			throw ex;
		}
	}
	
	/**
	 * Raw ResponseEntity constructors let either the success or the error DTO be wrapped as
	 * ResponseEntity<Object>, and the suppression silences the raw and unchecked warnings they
	 * cause. The route is DELETE /ids/drivers/{repo-name}?driver=name; the driver query parameter
	 * is required, so Spring rejects a request without it before this runs.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@RequestMapping(method = RequestMethod.DELETE, value = "/drivers/{repo-name}", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> deleteDriver(HttpServletRequest request,
			@PathVariable("repo-name") String repoName,
			@RequestParam("driver") String driverName) throws Exception {
		
		logger.debug("DriverStoreController::deleteDriver(): - invoked.");
		
		try {
			Credential creds = serviceAuthenticator.getRequestCredentials(request);

			// Success always yields 200 OK here, while a failure raised as OperationException
			// takes the status carried by its ErrorResponse.
			OperationResponse successResponse = driverStoreService.deleteDriver(creds, repoName, driverName);

			logger.debug("DriverStoreController::deleteDriver(): - done.");
			return new ResponseEntity(successResponse, HttpStatus.OK);
		}
		catch(OperationException ex) {
			ErrorResponse errorResponse = ex.getErrorResponse();
			return new ResponseEntity(errorResponse, errorResponse.getHttpStatus());
		}
		catch(Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Bulk removal bound to PUT /ids/drivers/delete, with a JSON array of DriverDetails as the
	 * body.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@RequestMapping(method = RequestMethod.PUT, value = "/drivers/delete", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> deleteMultipleDrivers(HttpServletRequest request,
			@RequestBody List<DriverDetails> listPrinterDriver) throws Exception {
		
		try {
			logger.debug("DriverStoreController::deleteDriver(): - invoked");
			
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			
			MultiStatusResponse response = driverStoreService.deleteMultipleDrivers(creds, listPrinterDriver);
			
			logger.debug("DriverStoreController::deleteMultipleDrivers(): - done.");
			
			// The status comes from the MultiStatusResponse itself, so the reply carries whatever
			// the service set for the batch rather than a fixed 200.
			return new ResponseEntity(response, response.getHttpStatus());
		}
		catch(OperationException ex) {
			ErrorResponse errorResponse = ex.getErrorResponse();
			return new ResponseEntity(errorResponse, errorResponse.getHttpStatus());
		}
		catch(Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * PUT /ids/drivers/associate-ppd-to-pde calls the service's associateMacPpdToPde. The returned
	 * MultiStatusResponse builds its own ResponseEntity, so the status is whatever that conversion
	 * sets.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@RequestMapping(method = RequestMethod.PUT, value = "/drivers/associate-ppd-to-pde", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> associatePpdToPde(HttpServletRequest request,
			@RequestBody AssociatePpdToPdeRequest associatePpdToPdeRequest) throws Exception {
		
		try {
			logger.debug("DriverStoreController::associatePpdToPde(): - invoked.");
			
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			
			MultiStatusResponse response = driverStoreService.associateMacPpdToPde(creds, associatePpdToPdeRequest);
			
			return response.toResponseEntity();
		}
		catch(OperationException ex) {
			ErrorResponse errorResponse = ex.getErrorResponse();
			return new ResponseEntity(errorResponse, errorResponse.getHttpStatus());
		}
		catch(Exception ex) {
			throw ex;
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(method = RequestMethod.PUT, value = "/copy-ds-repo", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> copyDriverStoreRepo(HttpServletRequest request,
			@RequestBody CopyDSRepoRequest copyDSRepoRequest) throws Exception {
		
		try {
			logger.debug("DriverStoreController::copyDriverStoreRepo(): - invoked");
			
			Credential creds = serviceAuthenticator.getRequestCredentials(request);
			
			// The raw Authorization header is forwarded alongside the resolved Credential.
			// getHeader returns null when the header is absent, and that null is passed on as is.
			String authorizationHeader = request.getHeader("Authorization");
			
			Object response = driverStoreService.copyDriverStoreRepo(creds, copyDSRepoRequest, authorizationHeader);
			
			logger.debug("DriverStoreController::copyDriverStoreRepo(): - done.");
			
			// The service result goes out as an untyped Object with 200 OK; a different status is
			// possible only when the service raises an OperationException.
			return new ResponseEntity(response, HttpStatus.OK);
		}
		catch(OperationException ex) {
			ErrorResponse errorResponse = ex.getErrorResponse();
			return new ResponseEntity(errorResponse, errorResponse.getHttpStatus());
		}
		catch(Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * PUT /ids/move-driver-store reuses CopyDSRepoRequest as its body and, like the copy handler,
	 * forwards the Authorization header; only the service method called differs.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@RequestMapping(method = RequestMethod.PUT, value = "/move-driver-store", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> moveDriverStore(HttpServletRequest request,
			@RequestBody CopyDSRepoRequest copyDSRepoRequest) throws Exception {

		try {
			logger.debug("DriverStoreController::moveDriverStore(): - invoked");

			Credential creds = serviceAuthenticator.getRequestCredentials(request);

			String authorizationHeader = request.getHeader("Authorization");

			Object response = driverStoreService.moveDriverStore(creds, copyDSRepoRequest, authorizationHeader);

			logger.debug("DriverStoreController::moveDriverStore(): - done.");
			
			return new ResponseEntity(response, HttpStatus.OK);
		} catch (OperationException ex) {
			ErrorResponse errorResponse = ex.getErrorResponse();
			return new ResponseEntity(errorResponse, errorResponse.getHttpStatus());
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	@RequestMapping(method = RequestMethod.PUT, value = "/get-ds-object-config", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public ResponseEntity<Object> getDSObjectConfig(HttpServletRequest request,
			@RequestBody IDSDetailsRequest idsRequest) throws Exception {

		try {
			logger.debug("DriverStoreController::getDSObjectConfig(): - invoked");

			Credential creds = serviceAuthenticator.getRequestCredentials(request);

			// Only the idsFQDN field of the IDSDetailsRequest body is passed on; any other fields
			// in it are ignored here.
			iObjectConfig objectConfig = driverStoreService.getDSObjectConfig(creds, idsRequest.getIdsFQDN());
			
			// The diamond infers ResponseEntity<Object> from the return type, so this handler
			// needs no raw-type suppression.
			return new ResponseEntity<>(objectConfig, HttpStatus.OK);
		} catch (OperationException ex) {
			ErrorResponse errorResponse = ex.getErrorResponse();
			return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
		} catch (Exception ex) {
			throw ex;
		}
	}
}
