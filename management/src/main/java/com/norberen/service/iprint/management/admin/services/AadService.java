package com.norberen.service.iprint.management.admin.services;

import com.norberen.service.iprint.common.GlobalSettings;
import com.norberen.service.iprint.common.util.HttpUtils;
import com.norberen.service.iprint.management.admin.common.RestClientHelper;
import com.norberen.service.iprint.management.admin.ipp.PrintManager;
import com.norberen.service.iprint.management.request.dto.iObjectConfig;
import com.norberen.service.iprint.management.security.ProxyAdminConfig;
import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;
import com.novell.service.iPrint.iprntman.PSM;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

import org.apache.hc.client5.http.utils.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClient;

@Service("aadService")
public class AadService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private static final String DEFAULT_LOCALHOST = "localhost";
    private static final String AUTH_SERVICE_CONTEXT = "/iprintauth";
    private static final String URL_PATH_CONFIGURATION = "/aad/configuration";
    private static final String URL_PATH_USERS = "/aad/users";
    private static final String URL_PATH_GROUPS = "/aad/groups";
    private static final String URL_PATH_GET_PRINTER_ACL = "/auth/getPrinterACL";
    private static final String URL_PATH_ADD_PRINTER_ACL = "/auth/addPrinterACL";
    private static final String URL_PATH_REMOVE_PRINTER_ACL = "/auth/removePrinterACL";
    private static final String URL_PATH_UPDATE_PRINTER_ACL = "/auth/updatePrinterACL";

    /**
     * Set once in init from the proxy configuration, or "localhost" when that lookup throws.
     */
    private String hostAddress;
    /**
     * Base URL that every target URL is built on; it stays null until init has run.
     */
    private String AAD_SERVICE_URL;

    @Autowired
    private ProxyAdminConfig proxyAdminConfig;

    @PostConstruct
    public void init() {
        try {
            // Any exception from the proxy config or its host lookup falls back to localhost, so
            // startup does not fail here.
            this.hostAddress = this.proxyAdminConfig.getProxyConfig().getHost();
        } catch (Exception ex) {
            this.hostAddress = DEFAULT_LOCALHOST;
        }
        this.AAD_SERVICE_URL = "https://" + this.hostAddress + AUTH_SERVICE_CONTEXT;
    }

    public ResponseEntity<Object> processAadGETRequest(HttpServletRequest request, Credential creds)
            throws Exception {
        String requestURI = request.getRequestURI();
        String queryString = request.getQueryString();
        // Used only in the log line below; the target URL is built separately.
        String url = requestURI + "?" + queryString;
        logger.info("Invoked:GET: requestURI: " + url);
        try {
            String targetUrl = "";
            // Matching is by suffix, so any request URI ending in one of these paths maps to the
            // same target whatever its prefix. The three suffixes cannot overlap, so the order of
            // checks does not change the result.
            if (requestURI.endsWith(URL_PATH_CONFIGURATION)) {
                targetUrl = AAD_SERVICE_URL + URL_PATH_CONFIGURATION;
            } else if (requestURI.endsWith(URL_PATH_USERS)) {
                targetUrl = AAD_SERVICE_URL + URL_PATH_USERS;
            } else if (requestURI.endsWith(URL_PATH_GROUPS)) {
                targetUrl = AAD_SERVICE_URL + URL_PATH_GROUPS;
            } else {
                // Thrown inside the try, so the generic catch rethrows it unchanged to the caller.
                throw new InvalidParameterException("Invalid request URI: "+ requestURI);
            }
            if (queryString != null) {
                // The incoming query text is appended verbatim; for example "top=10" gives
                // ".../aad/users?top=10".
                targetUrl += "?" + queryString;
            }
             
            // A fresh Basic header is built from the caller's user name and password on each
            // request.
            String authHeader = HttpUtils.getBasicAuthHeader(creds.getUserName(), creds.getPassword());
            
            RestClient restClient = RestClientHelper.getRestClient();
            // retrieve() makes Spring raise an HttpStatusCodeException subtype for 4xx and 5xx
            // responses. toEntity(String) keeps the body as raw JSON text without mapping it.
            ResponseEntity<String> result = restClient
                .get()
                .uri(targetUrl)
                .header("Authorization", authHeader)
                .header("User-Agent", GlobalSettings.USER_AGENT_IPRINT_MANAGEMENT_SERVICE)
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                .toEntity(String.class);

            // The remote status and headers are dropped, so any successful upstream reply reaches
            // the client as 200 with the same body.
            return ResponseEntity.ok(result.getBody());

        } catch (HttpStatusCodeException ex) {
            // Only the status text is logged, and the original exception is rethrown so upstream
            // handlers still see the real status.
            logger.error("aadGetRequest(): HttpClientErrorException: " + ex.getStatusText());
            throw ex;
        } catch (Exception ex) {
            throw ex;
        }

    }

    public ResponseEntity<Object> processAadPUTRequest(HttpServletRequest request, Credential creds,
            Object body) throws Exception {
        String requestURI = request.getRequestURI();
        String queryString = request.getQueryString();
        String url = requestURI + "?" + queryString;
        logger.info("Invoked:POST: requestURI: " + url);

        try {
            String targetUrl = "";
            // True only for the three ACL-changing endpoints, which switch authentication to the
            // print manager's object identity.
            boolean bUpdate = false;
            if (requestURI.endsWith(URL_PATH_GET_PRINTER_ACL)) {
                targetUrl = AAD_SERVICE_URL + URL_PATH_GET_PRINTER_ACL;
            } else if (requestURI.endsWith(URL_PATH_ADD_PRINTER_ACL)) {
                targetUrl = AAD_SERVICE_URL + URL_PATH_ADD_PRINTER_ACL;
                bUpdate = true;
            } else if (requestURI.endsWith(URL_PATH_REMOVE_PRINTER_ACL)) {
                targetUrl = AAD_SERVICE_URL + URL_PATH_REMOVE_PRINTER_ACL;
                bUpdate = true;
            } else if (requestURI.endsWith(URL_PATH_UPDATE_PRINTER_ACL)) {
                targetUrl = AAD_SERVICE_URL + URL_PATH_UPDATE_PRINTER_ACL;
                bUpdate = true;
            } else {
                throw new InvalidParameterException("Invalid request URI: " + requestURI);
            }
            if (queryString != null) {
                targetUrl += "?" + queryString;
            }

            String authHeader ="";
            if (bUpdate) {
                
                // Puts the caller's credentials in the shared credential store before the PSM and
                // PrintManager objects are created, as DriverProfileService does before building a
                // Profile.
                CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
                // This PSM is built only to look up the DN of the default print manager on the
                // caller's server.
                PSM nullPsm = new PSM(null, creds.getServerName());
                String defaultPSMqDn = nullPsm.getDefault();
                PrintManager defaultPSM = new PrintManager(defaultPSMqDn, creds.getServerName());

                iObjectConfig objectConfig = defaultPSM.getObjectConfig();
                // The object secret arrives Base64-encoded and is decoded to UTF-8 text, which
                // becomes the password paired with the object DN in the Basic header.
                String objectPassword = new String(Base64.decodeBase64(objectConfig.getObjectSecret()), StandardCharsets.UTF_8);

                authHeader = HttpUtils.getBasicAuthHeader(objectConfig.getObjectDn(), objectPassword);
            } else {
                // The read-only getPrinterACL call keeps the caller's own identity.
                authHeader = HttpUtils.getBasicAuthHeader(creds.getUserName(), creds.getPassword());
            }

            RestClient restClient = RestClientHelper.getRestClient();
            // All four ACL endpoints, including the read, are sent as PUT, and RestClient's
            // message converters serialize the body.
            ResponseEntity<String> result = restClient
                .put()
                .uri(targetUrl)
                .header("Authorization", authHeader)
                .header("User-Agent", GlobalSettings.USER_AGENT_IPRINT_MANAGEMENT_SERVICE)
                .accept(MediaType.APPLICATION_JSON)
                .body(body)
                .retrieve()
                .toEntity(String.class);
    
            return ResponseEntity.ok(result.getBody());

        } catch (HttpStatusCodeException ex) {
            logger.error("aadPostRequest(): HttpClientErrorException: " + ex.getStatusText());
            throw ex;
        } catch (Exception ex) {
            throw ex;
        }

    }


}
