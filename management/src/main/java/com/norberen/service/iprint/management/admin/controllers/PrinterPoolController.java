/*
 * Exposes printer-pool administration under /pool: creating, modifying and deleting pools, listing
 * pools or their details, and adding or removing member printers. Every handler resolves a
 * Credential from the servlet request through ServiceAuthenticator, then calls PrinterPoolService
 * with it. Operations with a single result reply 200 OK with the service object, while operations
 * that return a MultiStatusResponse take their status from it. OperationException becomes its
 * ErrorResponse with that error's status; other exceptions are rethrown to Spring, some after
 * logging.
 */
package com.norberen.service.iprint.management.admin.controllers;

import com.norberen.service.iprint.management.admin.exception.OperationException;
import com.norberen.service.iprint.management.admin.services.PrinterPoolService;
import com.norberen.service.iprint.management.admin.services.ServiceAuthenticator;
import com.norberen.service.iprint.management.request.dto.ListRequest;
import com.norberen.service.iprint.management.request.dto.PoolRequest;
import com.norberen.service.iprint.management.response.dto.ErrorResponse;
import com.norberen.service.iprint.management.response.dto.ListResponse;
import com.norberen.service.iprint.management.response.dto.MultiStatusResponse;
import com.norberen.service.iprint.management.response.dto.OperationResponse;
import com.norberen.service.iprint.management.response.dto.PoolInfo;
import com.novell.service.iPrint.infrastructure.credStore.Credential;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/pool")
public class PrinterPoolController {

    protected Logger logger = LoggerFactory.getLogger(PrinterPoolController.class);

    /**
     * Performs the pool operations; the controller only maps HTTP input to its calls.
     */
    @Autowired private PrinterPoolService poolService;

    /**
     * Supplies the Credential that each handler passes to the pool service. It is called first, so
     * its failures reach the same catch blocks.
     */
    @Autowired private ServiceAuthenticator serviceAuthenticator;

    @RequestMapping(method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> createPool(HttpServletRequest request,
            @Valid @RequestBody PoolRequest poolRequest) throws Exception {
        logger.debug("PrinterPoolController::createPool(): - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            OperationResponse response = poolService.createPool(creds, poolRequest);
            logger.debug("PrinterPoolController::createPool(): - done.");
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (OperationException ex) {
            ErrorResponse errorResponse = ex.getErrorResponse();
            return errorResponse.toResponseEntity();
        } catch (Exception ex) {
            logger.error("PrinterPoolController::createPool(): - Exception in creating Pool: ", ex);
            throw ex;
        }
    }

    /**
     * DELETE /pool/delete reads the pool names from a request body, a ListRequest of strings,
     * rather than from the path or a query. The MultiStatusResponse supplies the status, so a
     * batch can report something other than 200.
     */
    @RequestMapping(
            method = RequestMethod.DELETE,
            value = "/delete",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> deletePool(HttpServletRequest request,
            @Valid @RequestBody ListRequest<String> listRequest) throws Exception {
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            MultiStatusResponse multiStatusResponse = poolService.deletePool(creds, listRequest);
            return new ResponseEntity<>(
                    multiStatusResponse, multiStatusResponse.getHttpStatus());
        } catch (OperationException ex) {
            ErrorResponse errorResponse = ex.getErrorResponse();
            return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * GET /pool/list-details returns PoolInfo entries, whereas /pool/list returns only strings;
     * both reply 200 OK on success.
     */
    @RequestMapping(
            method = RequestMethod.GET,
            value = "/list-details",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> listPoolDetails(HttpServletRequest request)
            throws Exception {
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            ListResponse<PoolInfo> response = poolService.listPoolDetails(creds);
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (OperationException ex) {
            ErrorResponse errorResponse = ex.getErrorResponse();
            return errorResponse.toResponseEntity();
        } catch (Exception ex) {
            throw ex;
        }
    }

    @RequestMapping(
            method = RequestMethod.GET,
            value = "/list",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> listPool(HttpServletRequest request)
            throws Exception {
        logger.debug("PrinterPoolController::listPool(): - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            ListResponse<String> response = poolService.listPool(creds);
            logger.debug("PrinterPoolController::listPool(): - done.");
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (OperationException ex) {
            ErrorResponse errorResponse = ex.getErrorResponse();
            return errorResponse.toResponseEntity();
        } catch (Exception ex) {
            logger.error("PrinterPoolController::listPool(): - Exception in listing Pool: ", ex);
            throw ex;
        }
    }

    /**
     * GET /pool/{poolName}/printers lists the members of one pool. The path segment binds to the
     * parameter PoolName, so /pool/Office/printers gives "Office".
     */
    @RequestMapping(
            method = RequestMethod.GET,
            value = "/{poolName}/printers",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> listPrintersOnPool(HttpServletRequest request,
            @PathVariable(value = "poolName") String PoolName) throws Exception {
        logger.debug("PrinterPoolController::listPrintersOnPool(): - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            ListResponse<String> response = poolService.listPrintersOnPool(creds, PoolName);
            logger.debug("PrinterPoolController::listPrintersOnPool(): - done.");
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (OperationException ex) {
            ErrorResponse errorResponse = ex.getErrorResponse();
            return errorResponse.toResponseEntity();
        } catch (Exception ex) {
            logger.error(
                    "PrinterPoolController::listPrintersOnPool(): - Exception in listing printers on Pool: ",
                    ex);
            throw ex;
        }
    }

    /**
     * PUT /pool/add-printers/{poolName} adds the printers named in the body list to the pool in
     * the path. This service call takes the list before the pool name, while removePrinter passes
     * the pool name first, so the two calls are not interchangeable.
     */
    @RequestMapping(
            method = RequestMethod.PUT,
            value = "/add-printers/{poolName}",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> addPrinter(HttpServletRequest request,
            @Valid @RequestBody ListRequest<String> listRequest,
            @PathVariable(value = "poolName") String poolName) throws Exception {
        logger.debug("PrinterPoolController::addPrinter(): - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            logger.debug("PrinterPoolController::addPrinter(): - done.");
            MultiStatusResponse multiStatusResponse =
                    poolService.addPrinter(creds, listRequest, poolName);
            return new ResponseEntity<>(
                    multiStatusResponse, multiStatusResponse.getHttpStatus());
        } catch (OperationException ex) {
            ErrorResponse errorResponse = ex.getErrorResponse();
            return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
        } catch (Exception ex) {
            logger.error(
                    "PrinterPoolController::addPrinter(): - Exception in adding Printer to Pool: ",
                    ex);
            throw ex;
        }
    }

    /**
     * PUT /pool/remove-printers/{poolName} mirrors addPrinter for removal; the reply status again
     * comes from the MultiStatusResponse.
     */
    @RequestMapping(
            method = RequestMethod.PUT,
            value = "/remove-printers/{poolName}",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> removePrinter(HttpServletRequest request,
            @Valid @RequestBody ListRequest<String> listRequest,
            @PathVariable(value = "poolName") String poolName) throws Exception {
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            MultiStatusResponse multiStatusResponse =
                    poolService.removePrinter(creds, poolName, listRequest);
            return new ResponseEntity<>(
                    multiStatusResponse, multiStatusResponse.getHttpStatus());
        } catch (OperationException ex) {
            ErrorResponse errorResponse = ex.getErrorResponse();
            return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
        } catch (Exception ex) {
            logger.error(
                    "PrinterPoolController::removePrinter(): - Exception in removing Printer from Pool: ",
                    ex);
            throw ex;
        }
    }

    /**
     * PUT /pool/modify finds the pool to change in the PoolRequest body itself, the same type that
     * createPool accepts, and replies with the MultiStatusResponse's own status. Failures other
     * than OperationException are rethrown without logging.
     */
    @RequestMapping(
            method = RequestMethod.PUT,
            value = "/modify",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> modifyPool(HttpServletRequest request,
            @Valid @RequestBody PoolRequest poolModifyRequest) throws Exception {
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            MultiStatusResponse response = poolService.modifyPool(creds, poolModifyRequest);
            return new ResponseEntity<>(response, response.getHttpStatus());
        } catch (OperationException ex) {
            ErrorResponse errorResponse = ex.getErrorResponse();
            return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
        } catch (Exception ex) {
            throw ex;
        }
    }
}
