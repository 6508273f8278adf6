/*
 * Keeps an in-memory cache of printers keyed by name. The cache is built by fetching two printer
 * lists in parallel over HTTPS from the configured proxy host and merging them. getPrinters serves
 * the cache until it is older than the configured max age, then fetches again; notifyStoreRefresh
 * zeroes the timestamp so the next read fetches. fetchPrinters installs a non-empty result through
 * refreshPrinters, which swaps the map reference under a write lock and stamps the time. The max
 * age comes from application config through loadConfigs and falls back to one minute.
 */
package com.norberen.service.iprint.management.admin.services;

import com.norberen.service.iprint.common.config.AppConfigs;
import com.norberen.service.iprint.common.config.ConfigRefresher;
import com.norberen.service.iprint.common.util.HttpUtils;
import com.norberen.service.iprint.management.admin.common.RestClientHelper;
import com.norberen.service.iprint.management.response.dto.iPrintPrinter;
import com.norberen.service.iprint.management.security.ProxyAdminConfig;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

@Service("printerStoreService")
public class PrinterStoreService {

    protected Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Replaced as a whole on each fetch that finds printers. It is null until the first such
     * fetch.
     */
    private volatile Map<String, iPrintPrinter> StorePrinter;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Epoch milliseconds of the last installed fetch. A value of 0 means stale and forces
     * getPrinters to fetch again.
     */
    private volatile long lastUpdatedtime;
    /**
     * Two threads, so the two remote requests in fetchPrinters can run at the same time.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final String MOBILE_SERVER_PRINTERS_URI = "https://%s/iprint/v2/printers";
    private static final String PSM_SERVER_PRINTERS_URI = "https://%s/ipps/api/printer/list";
    /**
     * Default cache age in milliseconds: 60000 ms, or one minute.
     */
    private static final long DEFAULT_PRINTER_STORE_TTL = 60000L;

    private static final String CONFIG_CACHE_PROPERTY = "config.printerstore.cache.expiry";
    private ProxyAdminConfig proxyAdminConfig;
    private final AppConfigs appConfigs;
    private final ConfigRefresher configRefresher;
    private String serverHostAddress;

    private long cacheExpiryMaxAge = DEFAULT_PRINTER_STORE_TTL;

    public PrinterStoreService(AppConfigs appConfigs, ProxyAdminConfig proxyAdminConfig){
        this.appConfigs = appConfigs;
        this.proxyAdminConfig = proxyAdminConfig;
        // The refresher is given loadConfigs as its callback, which is how reloadConfig applies
        // the cache age from config.
        this.configRefresher = new ConfigRefresher(this::loadConfigs);
    }

    @PostConstruct
    public void load(){
        reloadConfig();
    }

    private PrinterStoreService reloadConfig() {
        configRefresher.refresh();
        return this;
    }

    private synchronized void loadConfigs() {
        try {
            // A missing property gives the default. A non-numeric value makes parseLong throw, and
            // the catch restores the default. Example: a value of 30000 gives a 30-second cache.
            String cacheMaxAge = this.appConfigs.getProperty(CONFIG_CACHE_PROPERTY, String.valueOf(DEFAULT_PRINTER_STORE_TTL));
            this.cacheExpiryMaxAge = Long.parseLong(cacheMaxAge);
        } catch (Exception ex) {
            this.cacheExpiryMaxAge = DEFAULT_PRINTER_STORE_TTL;
            logger.warn("Exception while loading cache Configs. cache config not found setting to default", ex);
        }
    }

    @PostConstruct
    public void initializeStore(){
        try {
            // The host must be set before the first fetch, because both URIs are formatted with
            // it.
            serverHostAddress = proxyAdminConfig.getProxyConfig().getHost();
            logger.debug("PrinterStoreService::initializeStore(): - invoked.");
             loadStore();
        }catch(Exception e){
            logger.error("PrinterStoreService::initializeStore(): - Error initializing printerStore.",e);
        }
    }

    @PreDestroy
    public void shutdownExecutor() {
        executor.shutdown();
    }

    public void notifyStoreRefresh() throws Exception {
        try{
            logger.debug("PrinterStoreService::initializeStore(): - invoked.");
            // Setting 0 makes currentTime minus lastUpdatedtime exceed the max age, so the next
            // getPrinters call fetches again.
            lastUpdatedtime = 0;
         }catch(Exception e){
            logger.error("PrinterStoreService::notifyUpdateStore(): - Error notifying to update printerStore.",e);
        }
    }

    public void loadStore() throws Exception {
        fetchPrinters();
    }

    public List<iPrintPrinter> getPrinters() throws Exception {
        try{
            logger.debug("PrinterStoreService::getPrinters(): - invoked.");
            long currentTime = System.currentTimeMillis();
            // Example: with a 60000 ms max age, data stamped at t=100000 is served from the cache
            // until t=160000 and fetched again after that. A fetch that finds no printers leaves
            // the timestamp as it was, so each call keeps fetching until one finds printers.
            if(currentTime - lastUpdatedtime > cacheExpiryMaxAge ) {
                Map<String, iPrintPrinter> printerDtoCollection =  fetchPrinters();
                // The fresh map is returned even when it is empty and was therefore not installed.
                return (printerDtoCollection!=null) ? new ArrayList<iPrintPrinter>(printerDtoCollection.values()) : Collections.emptyList();
            }
            // The values are copied so callers cannot change the cached map through the returned
            // list.
            return new ArrayList<>(StorePrinter.values());
        } catch (Exception e) {
            logger.error("PrinterStoreService::getPrinters(): - Error getting printerStore.", e);
            throw new Exception(e);
        }
    }

    public void refreshPrinters(Map<String, iPrintPrinter> printerStore) {
        logger.debug("PrinterStoreService::updatePrinters(): - Obtained lock.");
        try {
            // The write lock makes the map swap and the timestamp update one step for any other
            // holder of this lock.
            lock.writeLock().lock();
            this.StorePrinter = printerStore;
            lastUpdatedtime = System.currentTimeMillis();
        } finally {
            logger.debug("PrinterStoreService::updatePrinters(): - released lock.");
            lock.writeLock().unlock();
        }
    }

     /**
      * Synchronized, so only one fetch runs at a time. A caller that arrives during a fetch waits
      * and then runs its own fetch.
      */
     protected synchronized Map<String, iPrintPrinter> fetchPrinters() throws Exception {
        Map<String, iPrintPrinter> updatedPrinterMap = null;
        try {
            logger.debug("PrinterStoreService::preparePrinterStoreMap(): - invoked.");
            final RestClient restClient = RestClientHelper.getRestClient();
            String basicAuthCreds = HttpUtils.getBasicAuthHeader(proxyAdminConfig.getProxyUser(), proxyAdminConfig.getProxyPassword());

            // Each request catches its own errors and yields null, so a failure in one source
            // leaves the other source usable.
            CompletableFuture<ResponseEntity<List<iPrintPrinter>>> mobileServerPrinterList = CompletableFuture.supplyAsync(() -> {
                try {
                    return restClient.get()
                            .uri(String.format(MOBILE_SERVER_PRINTERS_URI, serverHostAddress))
                            .accept(MediaType.APPLICATION_JSON)
                            .retrieve()
                            .onStatus(HttpStatusCode::isError, (req, res) -> {
                                logger.error("Unable to fetch mobile server printers " + res.getStatusCode());
                            })
                            .toEntity(new ParameterizedTypeReference<List<iPrintPrinter>>() {});
                } catch (Exception e) {
                    logger.error("Exception occured while getting printers from mobile server.",e);
                }
                return null;
            }, executor);

            CompletableFuture<ResponseEntity<List<iPrintPrinter>>> psmPrintersList = CompletableFuture.supplyAsync(() -> {
                try {
                    return restClient.get()
                            .uri(String.format(PSM_SERVER_PRINTERS_URI, serverHostAddress))
                            .header("Authorization", basicAuthCreds)
                            .accept(MediaType.APPLICATION_JSON)
                            .retrieve()
                            .onStatus(HttpStatusCode::isError, (req, res) -> {
                                logger.error("Unable to fetch psm server printers " + res.getStatusCode());
                            })
                            .toEntity(new ParameterizedTypeReference<List<iPrintPrinter>>() {});
                } catch (Exception e) {
                    logger.error("Exception occured while getting printers from PSM.",e);
                }
                return null;
            }, executor);

            List<iPrintPrinter> pList = null;
            // join waits for the request to finish. A null entity from a failed request becomes an
            // empty list, while a null body is passed through and handled by the null checks
            // below.
            if (!psmPrintersList.isCompletedExceptionally()) {
                ResponseEntity<List<iPrintPrinter>> responseEntity = psmPrintersList.join();
                pList = (responseEntity != null) ? responseEntity.getBody() : Collections.emptyList();
            }

            List<iPrintPrinter> mList = null;
            if (!mobileServerPrinterList.isCompletedExceptionally()) {
                ResponseEntity<List<iPrintPrinter>> responseEntity = mobileServerPrinterList.join();
                mList = (responseEntity != null) ? responseEntity.getBody() : Collections.emptyList();
            }
            updatedPrinterMap = new HashMap<>();

            logger.info("Number of printers fetched from PSM: {}", pList != null ? pList.size() : 0);

            // PSM entries are inserted first and serve as the base record for each name. Printers
            // without a name are skipped.
            if (pList != null && !pList.isEmpty()) {
                for (iPrintPrinter printer : pList) {
                    String printerName = printer.getName();
                    if (printerName != null) {
                        updatedPrinterMap.put(printerName, printer);
                    }
                }
                logger.debug("PrinterStoreService::preparePrinterStoreMap(): - succesfully fetched psm printer list.");
            } else {
                logger.warn("PSM printer list is empty.");
            }

            logger.info("Number of printers fetched from Mobile Server: {}", mList != null ? mList.size() : 0);

            if (mList != null && !mList.isEmpty()) {
                // Duplicate names in the mobile list are collapsed, keeping the first occurrence,
                // so each name is merged at most once.
                mList = new ArrayList<>(mList.stream()
                        .filter(p -> p.getName() != null)
                        .collect(Collectors.toMap(iPrintPrinter::getName, p -> p, (existing, replacement) -> existing))
                        .values());

                for (iPrintPrinter printer : mList) {
                    String printerName = printer.getName();
                    if (printerName != null) {
                        // When both sources report a name, the PSM object is kept and only the
                        // mobile flags and tags are copied onto it. Names only the mobile server
                        // reports are added as they are. Example: PSM [A, B] and mobile [B, C]
                        // give A from PSM, B from PSM with the mobile flags, and C from mobile.
                        iPrintPrinter existing = updatedPrinterMap.get(printerName);
                        if (existing != null) {
                            existing.setEmailEnabled(printer.getEmailEnabled());
                            existing.setMobileEnabled(printer.getMobileEnabled());
                            existing.setTags(printer.getTags());
                            existing.setmDnsEnabled(printer.getmDnsEnabled());
                            existing.setAirPrintCapable(printer.getAirPrintCapable());
                            existing.setEnableWebUpload(printer.getEnableWebUpload());
                        } else {
                            updatedPrinterMap.put(printerName, printer);
                        }
                    }
                }
            } else {
                logger.warn("Mobile server printer list is empty.");
            }

            // Only a non-empty result replaces the cache, so if both sources return nothing, the
            // previous printers and timestamp stay.
            if (!updatedPrinterMap.isEmpty()) {
                refreshPrinters(updatedPrinterMap);
                logger.info("Printer Refresh is successful.");
                logger.debug("PrinterStoreService::preparePrinterStoreMap(): - done.");
                return updatedPrinterMap;
            }

            logger.warn("No printers found from both mobile server and PSM.");
            return updatedPrinterMap;

        } catch (Exception e) {
            // If the map already has entries when an exception occurs, they are returned without
            // this catch installing them. Otherwise the error is logged and rethrown.
            if (updatedPrinterMap != null && !updatedPrinterMap.isEmpty()) {
                return updatedPrinterMap;
            }
            logger.error("PrinterStoreService::preparePrinterStoreMap(): - Error fetching printers from apis'.", e);
            throw e;
        }
    }


}
