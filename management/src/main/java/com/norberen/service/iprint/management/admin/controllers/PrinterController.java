/*
 * Exposes printer administration over HTTP under the /printer path: creating, listing, inspecting,
 * modifying, renaming and deleting printers, changing their status and purging their jobs. Each
 * handler follows one pattern: it resolves a Credential from the servlet request through
 * ServiceAuthenticator, passes it with the request data to PrinterService, and returns a
 * ResponseEntity. Handlers that catch OperationException turn its ErrorResponse into a reply
 * carrying that error's status. Every other exception is logged and rethrown to Spring. The
 * controller keeps no per-request state of its own; it only holds the injected services and a
 * logger.
 */
package com.norberen.service.iprint.management.admin.controllers;

import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.PUT;

import com.norberen.service.iprint.management.admin.exception.OperationException;
import com.norberen.service.iprint.management.admin.services.PrinterService;
import com.norberen.service.iprint.management.admin.services.ServiceAuthenticator;
import com.norberen.service.iprint.management.request.dto.AdvancedFilterRequest;
import com.norberen.service.iprint.management.request.dto.PrinterParameter;
import com.norberen.service.iprint.management.request.dto.PrinterRequest;
import com.norberen.service.iprint.management.request.dto.PrinterStateRequest;
import com.norberen.service.iprint.management.request.dto.RenamePrinterRequest;
import com.norberen.service.iprint.management.response.dto.ErrorResponse;
import com.norberen.service.iprint.management.response.dto.MultiStatusResponse;
import com.norberen.service.iprint.management.response.dto.OperationResponse;
import com.norberen.service.iprint.management.response.dto.PrinterListResponse;
import com.novell.service.iPrint.infrastructure.credStore.Credential;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring registers this as a REST controller, so each handler's mapping is relative to /printer.
 * Most handlers declare JSON output.
 */
@RestController
@RequestMapping("/printer")
public class PrinterController {

    /**
     * Shared by all handlers; each message names the class and method in the string itself.
     */
    protected Logger logger = LoggerFactory.getLogger(PrinterController.class);

    /**
     * Performs the printer operations; the controller only adapts HTTP input and output around it.
     */
    @Autowired
    private PrinterService printerService;

    /**
     * Turns the incoming HttpServletRequest into a Credential. Every handler calls it first, so a
     * failure there skips the service call and lands in the same catch blocks as a service
     * failure.
     */
    @Autowired
    private ServiceAuthenticator serviceAuthenticator;

    /**
     * POST /printer creates a printer. The body is checked against the
     * PrinterParameter.CreateDtoGroup validation group before the method runs, so an invalid body
     * fails in Spring's binding and never reaches the try block.
     */
    @RequestMapping(method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> createPrinter(HttpServletRequest request,
            @Validated(PrinterParameter.CreateDtoGroup.class)
            @RequestBody PrinterParameter printerParameter) throws Exception {
        logger.debug("PrinterController::createPrinter(): - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            OperationResponse response = printerService.createPrinter(creds, printerParameter);
            // The OperationResponse builds its own ResponseEntity, so the status code comes from
            // the service result rather than being fixed here.
            return response.toResponseEntity();
        } catch (OperationException ex) {
            logger.error("PrinterController::createPrinter(): - Exception in creating Printer: ", ex);
            ErrorResponse errorResponse = ex.getErrorResponse();
            return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
        } catch (Exception ex) {
            logger.error("PrinterController::createPrinter(): - Exception in creating Printer: ", ex);
            throw ex;
        }
    }

    @RequestMapping(method = PUT, value = "/list", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> listPrintersAdvanced(HttpServletRequest request,
            @Valid @RequestBody AdvancedFilterRequest advancedFilterRequest) throws Exception {
        // Both list handlers log under the name listPrinters, so the log text alone doesn't show
        // which mapping ran.
        logger.debug("PrinterController::listPrinters(): - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            PrinterListResponse successResponse = printerService.listPrinters(creds, advancedFilterRequest);
            // On success the reply is always 200 OK, whatever the listing holds.
            return new ResponseEntity<>(successResponse, HttpStatus.OK);
        } catch (OperationException ex) {
            logger.error("PrinterController::listPrinters(): - Exception in listing Printers: ", ex);
            ErrorResponse errorResponse = ex.getErrorResponse();
            return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
        } catch (Exception ex) {
            logger.error("PrinterController::listPrinters(): - Exception in listing Printers: ", ex);
            throw ex;
        }
    }

    /**
     * This function will not honour limit and offset parameters
     */
    @RequestMapping(method = GET, value = "/list", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> listPrinters(HttpServletRequest request) throws Exception {
        logger.debug("PrinterController::listPrinters(): - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            // Passing null instead of an AdvancedFilterRequest is the only difference from the PUT
            // variant; how null is interpreted is left to PrinterService.listPrinters.
            PrinterListResponse successResponse = printerService.listPrinters(creds, null);
            return new ResponseEntity<>(successResponse, HttpStatus.OK);
        } catch (OperationException ex) {
            logger.error("PrinterController::listPrinters(): - Exception in listing Printers: ", ex);
            ErrorResponse errorResponse = ex.getErrorResponse();
            return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
        } catch (Exception ex) {
            logger.error("PrinterController::listPrinters(): - Exception in listing Printers: ", ex);
            throw ex;
        }
    }

    /**
     * GET /printer/get-details/{printerName} binds the path segment to printerName. The service
     * returns the finished ResponseEntity itself, and there is no OperationException branch here,
     * so every exception of any type is logged and rethrown.
     */
    @RequestMapping(method = GET, value = "/get-details/{printerName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> getPrinterDetails(HttpServletRequest request,
            @PathVariable(value = "printerName") String printerName) throws Exception {
        logger.debug("PrinterController::getPrinterDetails(): - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            return printerService.getPrinterDetails(creds, printerName);
        } catch (Exception ex) {
            logger.error("PrinterController::getPrinterDetails(): - Exception in fetching printer details: ", ex);
            throw ex;
        }
    }

    /**
     * DELETE /printer/delete takes the name from the printer-name query parameter; for example,
     * /printer/delete?printer-name=P1 gives printerName "P1". The parameter is required by
     * default, so Spring rejects a request without it before this method runs.
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/delete", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> deletePrinter(HttpServletRequest request,
            @RequestParam(value = "printer-name") String printerName) throws Exception {
        logger.debug("PrinterController::deletePrinter(): - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            return printerService.deletePrinter(creds, printerName);
        } catch (Exception ex) {
            logger.error("PrinterController::deletePrinter(): - Exception in deleting Printer: ", ex);
            throw ex;
        }
    }

    /**
     * PUT /printer/modify/{printerName} changes the one printer named in the path. Unlike
     * createPrinter, the PrinterParameter body carries no validation annotation, so no bean
     * constraints are checked before the service call.
     */
    @RequestMapping(method = PUT, value = "/modify/{printerName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    ResponseEntity<Object> modifyPrinter(HttpServletRequest request,
            @RequestBody PrinterParameter printerParameter,
            @PathVariable(value = "printerName") String printerName) throws Exception {
        logger.debug("PrinterController::modifyPrinter(): - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            OperationResponse response = printerService.modifyPrinter(creds, printerName, printerParameter);
            return response.toResponseEntity();
        } catch (OperationException ex) {
            logger.error("PrinterController::modifyPrinter(): - Exception in modifying Printer: ", ex);
            ErrorResponse errorResponse = ex.getErrorResponse();
            return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
        } catch (Exception ex) {
            logger.error("PrinterController::modifyPrinter(): - Exception in modifying Printer: ", ex);
            throw ex;
        }
    }

    /**
     * PUT /printer/modify without a path name changes printers described by one PrinterRequest.
     * The MultiStatusResponse produces the ResponseEntity, so the overall code comes from the
     * service result.
     */
    @RequestMapping(method = PUT, value = "/modify", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    ResponseEntity<Object> modifyPrinterMulti(HttpServletRequest request,
            @RequestBody PrinterRequest printerRequest) throws Exception {
        logger.debug("PrinterController::modifyPrinterMulti(): - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            MultiStatusResponse response = printerService.modifyPrinterMulti(creds, printerRequest);
            return response.toResponseEntity();
        } catch (OperationException ex) {
            logger.error("PrinterController::modifyPrinterMulti(): - Exception in modifying Printer: ", ex);
            ErrorResponse errorResponse = ex.getErrorResponse();
            return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
        } catch (Exception ex) {
            logger.error("PrinterController::modifyPrinterMulti(): - Exception in modifying Printer: ", ex);
            throw ex;
        }
    }

    /**
     * PUT /printer/status changes the state of the printers in a PrinterStateRequest. The reply
     * uses the MultiStatusResponse's own HTTP status, so the code can vary with the outcome
     * instead of always being 200.
     */
    @RequestMapping(method = PUT, value = "/status", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> changePrinterStatus(HttpServletRequest request,
            @RequestBody PrinterStateRequest printerStateRequest) throws Exception {
        logger.debug("PrinterController::changePrinterStatus(): - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            logger.debug("PrinterController::changePrinterStatus(): - done.");
            MultiStatusResponse successResponse = printerService.changePrinterStatus(creds, printerStateRequest);
            return new ResponseEntity<>(successResponse, successResponse.getHttpStatus());
        } catch (OperationException ex) {
            logger.error("PrinterController::changePrinterStatus(): - Exception in changePrinterStatus of Printers: ", ex);
            ErrorResponse errorResponse = ex.getErrorResponse();
            return new ResponseEntity<>(errorResponse, errorResponse.getHttpStatus());
        } catch (Exception ex) {
            logger.error("PrinterController::changePrinterStatus(): - Exception occurred in changing the printer status");
            throw ex;
        }
    }

    @RequestMapping(method = PUT, value = "/purge-all-jobs", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> purgeAllJobs(HttpServletRequest request,
            @Valid @RequestBody PrinterStateRequest printerStateRequest) throws Exception {
        logger.debug("PrinterController::purgeAllJobs(): - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            logger.debug("PrinterController::purgeAllJobs(): - done.");
            return printerService.purgeAllJobs(creds, printerStateRequest);
        } catch (Exception ex) {
            logger.error("PrinterController::purgeAllJobs(): - Exception occurred in purge all jobs operation");
            throw ex;
        }
    }

    /**
     * GET /printer/{printerName}/status reports on one printer; the single segment before /status
     * becomes printerName, so /printer/P1/status gives "P1".
     */
    @RequestMapping(method = RequestMethod.GET, value = "/{printerName}/status", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> getPrinterStatus(HttpServletRequest request,
            @PathVariable("printerName") String printerName) throws Exception {
        logger.debug("PrinterController::getPrinterStatus() - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            logger.debug("PrinterController::getPrinterStatus() - done.");
            return printerService.getPrinterStatus(creds, printerName);
        } catch (Exception ex) {
            logger.error("PrinterController::getPrinterStatus() - Exception in Printer status :", ex);
            throw ex;
        }
    }

    /**
     * PUT /printer/get-status is the multi-printer form. Only the printer list is taken from the
     * PrinterStateRequest and handed to the service; other fields of the body are not read here.
     */
    @RequestMapping(method = PUT, value = "/get-status", produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody ResponseEntity<Object> getMultiPrinterStatus(HttpServletRequest request,
            @RequestBody PrinterStateRequest printerStateRequest) throws Exception {
        logger.debug("PrinterController::getMultiPrinterStatus() - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            logger.debug("PrinterController::getMultiPrinterStatus() - done.");
            return printerService.getMultiPrinterStatus(creds, printerStateRequest.getPrinterList());
        } catch (Exception ex) {
            logger.error("PrinterController::getMultiPrinterStatus() - Exception in Printer status :", ex);
            throw ex;
        }
    }

    /**
     * PUT /printer/rename-printer takes the current name from the printerName query parameter and
     * the new details from the validated body. It declares no produces type, so content
     * negotiation sets the response content type instead of fixing it to JSON.
     */
    @RequestMapping(method = PUT, value = "/rename-printer")
    public @ResponseBody ResponseEntity<Object> renamePrinter(HttpServletRequest request,
            @Valid @RequestBody RenamePrinterRequest renamePrinterRequest,
            @RequestParam(value = "printerName") String printerName) throws Exception {
        logger.debug("PrinterController::renamePrinter() - invoked.");
        try {
            Credential creds = serviceAuthenticator.getRequestCredentials(request);
            logger.debug("PrinterController::renamePrinter() - done.");
            return printerService.renamePrinter(creds, renamePrinterRequest, printerName);
        } catch (Exception e) {
            logger.error("PrinterController::renamePrinter() - Exception in rename Printer :", e);
            throw e;
        }
    }
}
