/*
 * Admin service for printer pools on the server named by the caller's credential. Each public
 * method first puts the credential into the shared CredentialStore singleton, then builds a new
 * PrinterPool for that server and calls it, so the credential is in the store before any
 * PrinterPool call. Failures become an OperationException carrying an ErrorResponse. Batch
 * operations instead collect one success or error entry per item in a MultiStatusResponse. Methods
 * that change pool membership end by calling PrinterStoreService.notifyStoreRefresh, so the cached
 * printer list is fetched again on its next read.
 */
package com.norberen.service.iprint.management.admin.services;

import com.norberen.service.iprint.common.util.Utils;
import com.norberen.service.iprint.management.admin.common.ErrorResponseBuilder;
import com.norberen.service.iprint.management.admin.exception.OperationException;
import com.norberen.service.iprint.management.admin.ipp.PrinterPool;
import com.norberen.service.iprint.management.request.dto.ListRequest;
import com.norberen.service.iprint.management.request.dto.PoolRequest;
import com.norberen.service.iprint.management.response.dto.ErrorResponse;
import com.norberen.service.iprint.management.response.dto.ListResponse;
import com.norberen.service.iprint.management.response.dto.MultiStatusResponse;
import com.norberen.service.iprint.management.response.dto.OperationResponse;
import com.norberen.service.iprint.management.response.dto.OperationResponseBuilder;
import com.norberen.service.iprint.management.response.dto.PoolInfo;
import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service("PoolService")
public class PrinterPoolService {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ErrorResponseBuilder errorResponseBuilder;

    /**
     * Used only to mark the printer cache stale after pool membership changes.
     */
    @Autowired
    private PrinterStoreService printerStoreService;

    /**
     * Creates the pool named in the request with its printer list and optional FQDN. Returns a
     * success response naming the pool, or throws OperationException.
     */
    public OperationResponse createPool(Credential creds, PoolRequest poolRequest)  throws OperationException {
        String poolName = poolRequest.getPoolName();
        try {
            // Stored before any PrinterPool call so that the pool operations below can use this
            // credential against the target server.
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            // The FQDN is optional: null skips the check. A value that is present must pass
            // Utils.isFDN, or the request fails with 400 before anything is created.
            if(null != poolRequest.getPsmFQDN() && !Utils.isFDN(poolRequest.getPsmFQDN())) {
                String errorMessage = "Invalid FQDN format: " + poolRequest.getPsmFQDN();
                ErrorResponse errorResponse = ErrorResponseBuilder.create()
                        .setOperation("create-pool")
                        .build(11534339, errorMessage)
                        .setHttpStatus(HttpStatus.BAD_REQUEST);
                throw new OperationException(errorResponse);
            }
            PrinterPool printerPool = new PrinterPool(creds.getServerName());
            printerPool.createPrinterPool(poolName, poolRequest.getPrinterList(),poolRequest.getPsmFQDN());
            return OperationResponseBuilder.success("create-pool",poolName);
        } catch (OperationException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.error("PoolService::createPool(): - Exception in creating pool: ",ex);
             ErrorResponse errorResponse = ErrorResponseBuilder.create()
                     .setOperation("create-pool")
                     .setResource(poolName).build(ex);
             throw new OperationException(errorResponse);
        }
    }

    /**
     * Deletes each named pool on its own, so one failing name does not stop the rest. Example:
     * deleting [p1, p2] when p2 fails returns two entries, a success for p1 and an error for p2.
     */
    public MultiStatusResponse deletePool(Credential creds, ListRequest<String> listRequest) throws Exception {
        try {
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            PrinterPool printerPool = new PrinterPool(creds.getServerName());
            MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
            multiStatusResponse.setOperation("delete-pool");
            for(String poolName:listRequest.getList()) {
                try {
                    printerPool.deletePrinterPool(poolName);
                    OperationResponse response = OperationResponseBuilder.success("delete-pool",poolName);
                    multiStatusResponse.addResponse(response);
                } catch (Exception e) {
                    ErrorResponse response = ErrorResponseBuilder.create()
                            .setOperation("delete-pool")
                            .setResource(poolName).build(e);
                    multiStatusResponse.addResponse(response);
                }
            }
            return  multiStatusResponse;
        }catch (Exception ex) {
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("delete-pool").build(ex);
            throw new OperationException(errorResponse);
        }
    }

    public ListResponse<PoolInfo> listPoolDetails(Credential creds) throws OperationException {
        try {
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            PrinterPool printerPool = new PrinterPool(creds.getServerName());
            // Keys are pool names and values are their printer names. Each entry becomes one
            // PoolInfo, in the map's iteration order.
            Map<String, List<String>> poolListMap = printerPool.getPoolListMap();
            List<PoolInfo> poolInfoList = poolListMap.entrySet().stream()
                    .map(es -> new PoolInfo(es.getKey(), es.getValue()))
                    .toList();
            ListResponse<PoolInfo> response = new ListResponse<PoolInfo>();
            response.setStatus("success");
            response.setOperation("list-pool-details");
            response.setList(poolInfoList);
            return response;
        }catch (Exception ex) {
            logger.error("PoolService::listPool(): - Exception in listing pool details: ",ex);
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("list-pool-details").build(ex);
            throw new OperationException(errorResponse);
        }
    }

    public ListResponse<String> listPool(Credential creds) throws Exception {
        try {
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            PrinterPool printerPool = new PrinterPool(creds.getServerName());
            List<String> poolList = printerPool.getList();
            ListResponse<String> response = new ListResponse<String>();
            response.setStatus("success");
            response.setOperation("list-pool");
            response.setList(poolList);
            return response;
        }catch (Exception ex) {
            logger.error("PoolService::listPool(): - Exception in listing pools: ",ex);
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("list-pool").build(ex);
            throw new OperationException(errorResponse);
        }
    }

    public ListResponse<String> listPrintersOnPool(Credential creds, String poolName) throws OperationException {
        try {
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            PrinterPool printerPool = new PrinterPool(creds.getServerName());
            // The whole call fails if PrinterPool cannot list the given pool. No per-printer
            // results exist here.
            List<String> poolPrinterList = printerPool.getListOfPrintersOnPool(poolName);
            ListResponse<String> response = new ListResponse<String>();
            response.setStatus("success");
            response.setOperation("list-printers-on-pool");
            response.setList(poolPrinterList);
            return response;
        }catch (Exception ex) {
            logger.error("PoolService::listPrintersOnPool(): - Exception in listing printers on pool: ",ex);
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("list-printers-on-pool").build(ex);
            throw new OperationException(errorResponse);
        }
    }

    /**
     * Adds each listed printer to one pool. The pool name is set on the overall response, and each
     * printer gets its own result entry with the printer as the resource.
     */
    public MultiStatusResponse addPrinter(Credential creds, ListRequest<String> listRequest, String poolName) throws Exception {
        try {
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            PrinterPool printerPool = new PrinterPool(creds.getServerName());
            // Checked once before the loop, so an invalid pool fails the whole call rather than
            // producing one error per printer.
            printerPool.validatePoolNames(poolName);
            MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
            multiStatusResponse.setOperation("add-printer-to-pool");
            multiStatusResponse.setResource(poolName);
            for(String printerName:listRequest.getList()) {
                try {
                    printerPool.addPrinterToPool(poolName, printerName);
                    OperationResponse response = OperationResponseBuilder.success("add-printer-to-pool",printerName);
                    multiStatusResponse.addResponse(response);
                } catch (Exception e) {
                    ErrorResponse response = ErrorResponseBuilder.create()
                            .setOperation("add-printer-to-pool")
                            .setResource(printerName).build(e);
                    multiStatusResponse.addResponse(response);
                }
            }
            // Runs after the loop whether or not individual adds failed, so the printer cache is
            // fetched again once validation has passed.
            printerStoreService.notifyStoreRefresh();
            return  multiStatusResponse;
        }catch (Exception ex) {
            logger.error("PoolService::addPrinter(): - Exception in adding printer to pool",ex);
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("add-printer-to-pool").build(ex);
            throw new OperationException(errorResponse);
        }
    }
    /**
     * Works like addPrinter in reverse: it validates the pool once, removes printers one by one
     * with a result for each, then marks the cache stale.
     */
    public MultiStatusResponse removePrinter(Credential creds, String poolName, ListRequest<String> listRequest) throws OperationException {
        try {
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            PrinterPool printerPool = new PrinterPool(creds.getServerName());
            printerPool.validatePoolNames(poolName);
            MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
            multiStatusResponse.setOperation("remove-printer-from-pool");
            multiStatusResponse.setResource(poolName);
            for(String printerName:listRequest.getList()) {
                try {
                    printerPool.removePrinterFromPool(poolName, printerName);
                    OperationResponse response = OperationResponseBuilder.success("remove-printer-from-pool",printerName);
                    multiStatusResponse.addResponse(response);
                } catch (Exception e) {
                    ErrorResponse response = ErrorResponseBuilder.create()
                            .setOperation("remove-printer-from-pool")
                            .setResource(printerName).build(e);
                    multiStatusResponse.addResponse(response);
                }
            }
            printerStoreService.notifyStoreRefresh();
            return  multiStatusResponse;
        }catch (Exception ex) {
            // A credential, setup or pool validation failure is wrapped here without logging, and
            // no per-printer results are returned.
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("remove-printer-from-pool").build(ex);
            throw new OperationException(errorResponse);
        }
    }


    /**
     * Makes the pool's membership equal the requested printer list by adding and removing only the
     * difference. Example: current members [A, B] and requested [B, C] give adds [C] and removes
     * [A], and B is left untouched.
     */
    public MultiStatusResponse modifyPool(Credential creds, PoolRequest poolModifyRequest) throws OperationException {
        try {
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            String poolName = poolModifyRequest.getPoolName();
            List<String> newListPrinters = poolModifyRequest.getPrinterList();
            PrinterPool printerPool = new PrinterPool(creds.getServerName());
            List<String> poolPrinterList = printerPool.getListOfPrintersOnPool(poolName);
            // Sets give quick membership tests for the two filters, and the filters keep list
            // order. A name repeated in the request but absent from the pool is added once for
            // each time it appears.
            Set<String> newSet = new HashSet<>(newListPrinters);
            Set<String> currentSet = new HashSet<>(poolPrinterList);
            List<String> addPrinterList = newListPrinters.stream().filter(item -> !currentSet.contains(item)).toList();
            List<String> removePrinterList = poolPrinterList.stream().filter(item -> !newSet.contains(item)).toList();
            MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
            multiStatusResponse.setOperation("modify-pool");
            multiStatusResponse.setResource(poolName);
            // Adds run before removes. Each result entry uses the add or remove operation name
            // rather than modify-pool, so callers can tell the two kinds apart.
            addPrinterList.forEach(printerName -> {
                try {
                    printerPool.addPrinterToPool(poolName, printerName);
                    OperationResponse response = OperationResponseBuilder.success("add-printer-to-pool",printerName);
                    multiStatusResponse.addResponse(response);
                }catch (Exception ex1) {
                    ErrorResponse response = ErrorResponseBuilder.create()
                            .setOperation("add-printer-to-pool")
                            .setResource(printerName).build(ex1);
                    multiStatusResponse.addResponse(response);
                }
            });

            removePrinterList.forEach(printerName -> {
                try {
                    printerPool.removePrinterFromPool(poolName, printerName);
                    OperationResponse response = OperationResponseBuilder.success("remove-printer-from-pool",printerName);
                    multiStatusResponse.addResponse(response);
                }catch (Exception ex1) {
                    ErrorResponse response = ErrorResponseBuilder.create()
                            .setOperation("remove-printer-from-pool")
                            .setResource(printerName).build(ex1);
                    multiStatusResponse.addResponse(response);
                }
            });
            printerStoreService.notifyStoreRefresh();
            return multiStatusResponse;
        } catch (Exception ex) {
            ErrorResponse response = ErrorResponseBuilder
                    .create().setOperation("modify-pool")
                    .setResource(poolModifyRequest.getPoolName())
                    .build(ex);
            throw new OperationException(response);
        }
    }
}
