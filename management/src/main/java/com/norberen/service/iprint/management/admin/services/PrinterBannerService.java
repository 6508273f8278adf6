/*
 * Spring service that deletes, lists, creates and modifies banners on the server named in the
 * caller's credentials, and assigns a banner to printers. Each method stores the credentials in
 * CredentialStore before it constructs a PrinterBanner for that server. delete and
 * assignBannertoPrinter handle each item in its own try, so a failed item adds an error entry to a
 * MultiStatusResponse while the rest go on. list, create and modify succeed or fail as a whole,
 * and every method wraps a failure in an OperationException. Only assignBannertoPrinter asks
 * PrinterStoreService to refresh afterwards.
 */
package com.norberen.service.iprint.management.admin.services;

import com.norberen.service.iprint.management.admin.common.ErrorResponseBuilder;
import com.norberen.service.iprint.management.admin.exception.OperationException;
import com.norberen.service.iprint.management.admin.ipp.PrinterBanner;
import com.norberen.service.iprint.management.request.dto.CreateBannerRequest;
import com.norberen.service.iprint.management.response.dto.Banner;
import com.norberen.service.iprint.management.response.dto.ErrorResponse;
import com.norberen.service.iprint.management.response.dto.ListResponse;
import com.norberen.service.iprint.management.response.dto.MultiStatusResponse;
import com.norberen.service.iprint.management.response.dto.OperationResponse;
import com.norberen.service.iprint.management.response.dto.OperationResponseBuilder;
import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;
import com.novell.service.iPrint.shared.iPrintException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("printerBannerService")
public class PrinterBannerService {

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Overwritten from the credentials by create, assignBannertoPrinter and modify, which read the
     * server name from the credentials directly. delete and list keep theirs in a local, as this
     * field is shared by concurrent callers.
     */
    private String server;

    /**
     * Injected but not used by the methods here; errors are built through the static
     * ErrorResponseBuilder.create().
     */
    @Autowired
    private ErrorResponseBuilder errorResponseBuilder;

    /**
     * Notified only after banners are assigned to printers.
     */
    @Autowired
    private PrinterStoreService printerStoreService;

    /**
     * Removes each named banner and reports a separate success or error per name; an empty list
     * gives a response with no entries.
     */
    public MultiStatusResponse delete(Credential creds, List<String> banners) throws OperationException {
        logger.debug("PrinterBannerService::delete(): - invoked.");
        try{
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            // Kept in a local that shadows the field.
            String server = creds.getServerName();
            MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
            multiStatusResponse.setOperation("delete-banner");
            for(String banner: banners){
                try {
                    // The PrinterBanner is built inside the per-banner try, so a failure while
                    // constructing it is reported against that banner and the loop goes on.
                    PrinterBanner printerBanner = new PrinterBanner(server);
                    printerBanner.remove(banner);
                    OperationResponse response = OperationResponseBuilder.success("delete-banner", banner);
                    multiStatusResponse.addResponse(response);
                } catch (Exception e) {
                    logger.error("Exception while deleting banner: " + banner, e);
                    ErrorResponse response = ErrorResponseBuilder.create().setOperation("delete-banner")
                        .setResource(banner)
                        .build(e);
                    multiStatusResponse.addResponse(response);
                }
            }

            logger.debug("PrinterBannerService::delete - done." );
            return multiStatusResponse;
        } catch (Exception ex) {
            // Reached for failures outside the loop, such as storing the credentials or a null
            // banner list; the error carries no resource.
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("delete-banner")
                    .build(ex);
            throw new OperationException(errorResponse);
        }
    }
    
    /**
     * Returns every banner the PrinterBanner listing gives for the server, or throws an
     * OperationException.
     */
    public ListResponse<Banner> list(Credential creds) throws OperationException {
        logger.debug("PrinterBannerService::list() - invoked");
        // Built before the try but returned only on success; every failure path throws instead.
        ListResponse<Banner> printerBannerListResponse = new ListResponse<Banner>();
        try {
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            String server = creds.getServerName();
            PrinterBanner printerBanner = new PrinterBanner(server);
            ArrayList<Banner> resList = printerBanner.list();
            printerBannerListResponse.setList(resList);
            printerBannerListResponse.setOperation("list-banner");
            printerBannerListResponse.setStatus("success");
            logger.debug("PrinterBannerService::list() - done.");
            return printerBannerListResponse;
        } catch (iPrintException ex) {
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("list-Printer")
                    .build(ex);

            throw new OperationException(errorResponse);
        } catch (Exception ex) {
            logger.error("PrinterService::list(): - Exception in listing banners: ", ex);
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("list-Printer")
                    .build(ex);

            throw new OperationException(errorResponse);
        }
    }

    /**
     * Creates one banner from the request and returns a single success response naming it; any
     * failure is thrown as an OperationException with no resource set.
     */
    public OperationResponse create(Credential creds, CreateBannerRequest createBannerRequest) throws OperationException {
        logger.debug("PrinterBannerService::create() - invoked");

        OperationResponse createResponse = new OperationResponse();

        try {
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            server = creds.getServerName();
            PrinterBanner printerBanner = new PrinterBanner(creds.getServerName());
            // Name, location and options are passed through exactly as given in the request.
            printerBanner.create(createBannerRequest.getName(),createBannerRequest.getLocation(),createBannerRequest.getOptions());
            
            createResponse.setResource(createBannerRequest.getName());
            createResponse.setOperation("create-banner");
            createResponse.setStatus("success");
            logger.debug("PrinterBannerService::create() - done");
            return createResponse;
        } catch (iPrintException ex) {
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("create-banner")
                    .build(ex);

            throw new OperationException(errorResponse);
        } catch (Exception ex) {
            logger.error("PrinterService::create(): - Exception in creating Printer: ", ex);
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("create-banner")
                    .build(ex);

            throw new OperationException(errorResponse);
        }
    }

    /**
     * Assigns one banner to each listed printer and reports a separate success or error per
     * printer.
     */
    public MultiStatusResponse assignBannertoPrinter(Credential creds, String banner, List<String> printers) throws OperationException{
        logger.debug("PrinterBannerService::assignBannertoPrinter() - invoked");
        try {
                CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
                server = creds.getServerName();
                MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
                multiStatusResponse.setOperation("assign-banner");
                multiStatusResponse.setResource(banner);
                PrinterBanner printerBanner = new PrinterBanner(creds.getServerName());
                // Runs before the loop: if it throws, no printer is handled, no per-printer
                // entries or refresh happen, and the outer catch fails the whole request.
                printerBanner.checkBannerExist(banner);
                // For printers [p1, p2] where assigning to p2 throws, the response holds a success
                // for p1 and an error for p2, with the banner as the overall resource.
                for(String printer: printers){
                    try {
                        logger.info("PrinterBannerService::assignBannertoPrinter() - printer is " + printer + " banner name is " + banner);
                        printerBanner.assign(banner, printer);
                        OperationResponse response = OperationResponseBuilder.success("assign-banner", printer);
                        multiStatusResponse.addResponse(response);
                    } catch (Exception e) {
                        logger.error("Exception while assigning printer: " + printer, e);
                        ErrorResponse response = ErrorResponseBuilder.create().setOperation("assign-banner")
                            .setResource(printer)
                            .build(e);
                        multiStatusResponse.addResponse(response);
                    }
                }                
                logger.debug("PrinterBannerService::assignBannertoPrinter() - done");
                // Runs after the loop whether or not any assignment succeeded.
                printerStoreService.notifyStoreRefresh();
                return multiStatusResponse;
        } catch (iPrintException ex) {
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("assign-banner")
                    .build(ex);

            throw new OperationException(errorResponse);
        } catch (Exception ex) {
            logger.error("PrinterService::assignBannertoPrinter(): - Exception in assigning banner: ", ex);
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("assign-banner")
                    .build(ex);

            throw new OperationException(errorResponse);
        }
    }
    
    /**
     * Same flow as create, but calls printerBanner.modify with the same CreateBannerRequest fields
     * and reports "modify-banner".
     */
    public OperationResponse modify(Credential creds, CreateBannerRequest createBannerRequest) throws OperationException {
        logger.debug("PrinterBannerService::modify() - invoked");

        OperationResponse modifyResponse = new OperationResponse();

        try {
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            server = creds.getServerName();
            PrinterBanner printerBanner = new PrinterBanner(creds.getServerName());
            printerBanner.modify(createBannerRequest.getName(),createBannerRequest.getLocation(),createBannerRequest.getOptions());
            
            modifyResponse.setResource(createBannerRequest.getName());
            modifyResponse.setOperation("modify-banner");
            modifyResponse.setStatus("success");
            logger.debug("PrinterBannerService::modify() - done");
            return modifyResponse;
        } catch (iPrintException ex) {
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("modify-banner")
                    .build(ex);

            throw new OperationException(errorResponse);
        } catch (Exception ex) {
            logger.error("PrinterService::modify(): - Exception in modifying Banner: ", ex);
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("modify-banner")
                    .build(ex);

            throw new OperationException(errorResponse);
        }
    }
   
}
