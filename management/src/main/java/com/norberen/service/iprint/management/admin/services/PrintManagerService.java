/*
 * Carries out lifecycle, query and printer-agent redirection operations on print managers (PSMs)
 * for a REST layer, wrapping each outcome in a response DTO. Every public method first hands the
 * caller's Credential to the process-wide CredentialStore, most then check the supplied
 * distinguished name with Utils.isFDN, and only after that build a PrintManager or PSM bound to a
 * server and call it. Nine methods return a ResponseEntity and turn exceptions into an
 * ErrorResponse through ErrorResponseBuilder, rethrowing the original exception when the builder
 * gives null; the two redirect methods return bare DTOs and raise OperationException instead.
 * Listing and details read directory attributes through LDAPService and then overlay them with
 * values from PrintManagerInfo.
 */
package com.norberen.service.iprint.management.admin.services;

import com.norberen.service.iprint.common.application.PlatformType;
import com.norberen.service.iprint.common.config.AppConfigs;
import com.norberen.service.iprint.common.config.AppCredential;
import com.norberen.service.iprint.common.config.CredentialStoreService;
import com.norberen.service.iprint.common.util.Utils;
import com.norberen.service.iprint.management.admin.common.ErrorResponseBuilder;
import com.norberen.service.iprint.management.admin.exception.OperationException;
import com.norberen.service.iprint.management.admin.ipp.PrintManager;
import com.norberen.service.iprint.management.request.dto.CreatePSMSReqDto;
import com.norberen.service.iprint.management.request.dto.PSMDetailsRequest;
import com.norberen.service.iprint.management.request.dto.PSMModifyRequest;
import com.norberen.service.iprint.management.request.dto.PSMRequest;
import com.norberen.service.iprint.management.request.dto.PrinterRedirectInfo;
import com.norberen.service.iprint.management.request.dto.RedirectPARequest;
import com.norberen.service.iprint.management.response.dto.ErrorResponse;
import com.norberen.service.iprint.management.response.dto.ListResponse;
import com.norberen.service.iprint.management.response.dto.MultiStatusResponse;
import com.norberen.service.iprint.management.response.dto.OperationResponse;
import com.norberen.service.iprint.management.response.dto.OperationResponseBuilder;
import com.norberen.service.iprint.management.response.dto.PSMDetailsDto;
import com.norberen.service.iprint.management.response.dto.PSMListRespDto;
import com.norberen.service.iprint.management.response.dto.PSMResponse;
import com.norberen.service.iprint.management.response.dto.PSMStatus;
import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;
import com.novell.service.iPrint.infrastructure.objectStore.LDAPCertException;
import com.novell.service.iPrint.infrastructure.objectStore.ObjectStoreException;
import com.novell.service.iPrint.iprntman.PSM;
import com.novell.service.iPrint.iprntman.PrintManagerInfo;
import com.novell.service.iPrint.shared.AttrId;
import com.novell.service.iPrint.shared.PrinterRedirect;
import com.novell.service.iPrint.shared.iPrintException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.utils.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * PrintManager Service, implements business logic related to PrintManagers
 *
 */
@Service(value = "printManagerService")
public class PrintManagerService {
    /**
     * Logger is named after the runtime class from getClass(), so a subclass would log under its
     * own name rather than this one.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Written by listPSM and psmDetails from the caller's credentials. deletePSM keeps the server
     * in a local, as this field is shared by concurrent callers.
     */
    private String server;

    /**
     * Name reported back by start, stop and status when the request gave no FQDN (null or empty),
     * so those responses always carry a resource name.
     */
    private static final String DEFAULT_PSM = "Default-PrintMananger";
    /**
     * PSM_RUNNING and PSM_DOWN are the text forms of a boolean PSM status: true maps to RUNNING
     * and false to DOWN, in both psmDetails and getPSMStatus.
     */
    private static final String PSM_RUNNING = "RUNNING";

    private static final String PSM_DOWN = "DOWN";

    /**
     * Supplies the current platform; createPSM grants directory rights on the new PSM only when
     * this reports OES.
     */
    @Autowired
    AppConfigs appConfigs;

    /**
     * Source of the application's own credential, whose username becomes the trustee in
     * createPSM's rights grant.
     */
    @Autowired
    CredentialStoreService credentialStoreService;

    /**
     * Performs the rights grant that createPSM issues on OES after the PSM object exists.
     */
    @Autowired
    LdapRightsManagement ldapRightsManagement;

    /**
     * Reads PSM attributes from the directory for listPSM and psmDetails; both then overwrite some
     * of the returned fields.
     */
    @Autowired
    private LDAPService ldapService;

    /**
     * Builds error bodies; every ResponseEntity method treats a null result from
     * buildErrorResponse(..., ex) as a signal to rethrow the caught exception.
     */
    @Autowired
    private ErrorResponseBuilder errorResponseBuilder;

    /**
     * Creates a PSM and answers 200 with an OperationResponse naming the PSM FQDN. A malformed IDS
     * FQDN gives 400 with code 42991620 before psm.createPSM runs; any later failure, including
     * one in the rights grant after the PSM was already created, goes through buildErrorResponse.
     */
    public ResponseEntity<Object> createPSM(Credential creds, CreatePSMSReqDto createPSMReq) throws Exception {
        try {
            logger.debug("PrintManagerService::createPSM(): - invoked.");
            // Credentials are stored under the request's iPrint server rather than under
            // creds.getServerName(), matching the server the PrintManager below is bound to.
            CredentialStore.CREDENTIALSTORE.storeCredentials(createPSMReq.getiPrintServer(), creds);
            PrintManager psm = new PrintManager(createPSMReq.getPsmFQDN(), createPSMReq.getiPrintServer(),
                    createPSMReq.getLocation(), createPSMReq.getDescription());
            // Only the IDS FQDN is checked here; the PSM FQDN and eDirectory server are passed on
            // as given.
            if (!Utils.isFDN(createPSMReq.getIdsFQDN())) {
                String errorMessage = "Invalid FQDN format: " + createPSMReq.getIdsFQDN();
                ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "create-PrintManager", 42991620, errorMessage);
                return new ResponseEntity(errRespDto, HttpStatus.BAD_REQUEST);
            }
            // The secret goes to createPSM exactly as received; only the OES rights step below
            // decodes it.
            psm.createPSM(createPSMReq.getIdsFQDN(), createPSMReq.geteDirServer(), createPSMReq.getSecret());
            // On any other platform the rights step is skipped and the method goes straight to the
            // success response.
            if (appConfigs.getCurrentPlatform() == PlatformType.OES) {
                AppCredential appCredential = credentialStoreService.getCredentials();
                String trusteeDN = appCredential.getUsername();
                String objectDN = createPSMReq.getPsmFQDN();
                // The request secret is treated as Base64 text, and the decoded bytes are read as
                // UTF-8 to form the object password used in the grant.
                String objPassword = new String(Base64.decodeBase64(createPSMReq.getSecret()), StandardCharsets.UTF_8);
                // Grant rights with the application user as trustee on the new PSM object; the
                // PSM's DN is passed a second time together with its decoded password and the
                // request's eDirectory server.
                ldapRightsManagement.provisionManagerRights(
                        LdapRightsManagement.ACLModifyType.Grant,
                        objectDN,
                        trusteeDN,
                        createPSMReq.geteDirServer(),
                        objectDN,
                        objPassword);
            }
            OperationResponse createPSMRespDto = new OperationResponse();
            createPSMRespDto.setStatus("success");
            createPSMRespDto.setOperation("create-PrintManager");
            createPSMRespDto.setResource(createPSMReq.getPsmFQDN());
            logger.debug("PrintManagerService::createPSM(): - done.");
            return new ResponseEntity(createPSMRespDto, HttpStatus.OK);
        } catch (Exception ex) {
            logger.error("PrintManagerService::createPSM(): - Exception in creating PSM: ", ex);
            ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "create-PrintManager", ex);
            if (null != errRespDto) {
                return new ResponseEntity(errRespDto, errRespDto.getHttpStatus());
            } else {
                throw ex;
            }
        }
    }

    /**
     * Lists every PSM returned for the credential's server as PSMDetailsDto entries in a
     * PSMListRespDto with HTTP 200. The list is created empty and attached to the response before
     * the lookup, so a null from listAllPsm still yields success with an empty list.
     */
    public ResponseEntity<Object> listPSM(Credential creds) throws Exception {
        try {
            logger.debug("PrintManagerService::listPSM(): - invoked.");
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            server = creds.getServerName();
            // Built with no PSM name and only the server, since the call below lists all PSMs
            // rather than acting on one.
            PrintManager psm = new PrintManager(null, creds.getServerName());
            ArrayList<PSMDetailsDto> psmList = new ArrayList<>();
            PSMListRespDto psmListResp = new PSMListRespDto();
            psmListResp.setStatus("success");
            psmListResp.setOperation("list-PrintManager");
            psmListResp.setPsmList(psmList);

            ArrayList<PrintManagerInfo> edirPSMArr = psm.listAllPsm();
            if (null != edirPSMArr) {
                // PrintManagers available, fill-in the details.
                String[] attributesToFetch = {AttrId.CN.getId(), AttrId.DESCRIPTION.getId(), AttrId.ACL.getId(), AttrId.LOCATION.getId(),
                        AttrId.VERSION.getId(), AttrId.PSM_DBPATH.getId(),
                        AttrId.PSM_IDS.getId(), AttrId.STATUS.getId()};
                // Each PrintManagerInfo becomes one PSMDetailsDto through an LDAP read of the
                // eight attributes above, in the order listAllPsm returned them; toList gives an
                // unmodifiable list, which addAll copies into the mutable psmList.
                psmList.addAll(edirPSMArr.stream().map(psmInfo ->
                {
                    PSMDetailsDto psmDetailsDto = null;
                    String dsServer = psmInfo.getDsServer();

                    try {
                        // The fetched DTO is then filled with name, directory server and default
                        // flag from psmInfo, which overrides anything LDAP set for those fields.
                        psmDetailsDto = this.ldapService.fetchPSMAtrributes(creds, psmInfo.getName(), attributesToFetch);
                    } catch (LDAPCertException | ObjectStoreException | NamingException e) {
                        // A lambda passed to map cannot throw checked exceptions, so LDAP failures
                        // are wrapped; the wrapper ends the whole stream, so one unreadable PSM
                        // fails the entire listing and the outer catch maps the error.
                        throw new RuntimeException(e);
                    }
                    // fill-in data from psmInfo
                    psmDetailsDto.setPsmFQDN(psmInfo.getName());
                    // The directory server comes from psmInfo, captured before the LDAP read, so
                    // it is taken from the list entry rather than from LDAP.
                    psmDetailsDto.seteDirServer(dsServer);
                    psmDetailsDto.setDefault(psmInfo.getIsDefault());

                    return psmDetailsDto;
                }).toList());
                psmListResp.setPsmList(psmList);

            }
            logger.debug("PrintManagerService::listPSM(): - done.");
            return new ResponseEntity(psmListResp, HttpStatus.OK);
        } catch (Exception ex) {
            logger.error("PrintManagerService::listPSM(): - Exception in listing PSM: ", ex);
            // A RuntimeException thrown from the stream lands here as well and is mapped like any
            // other failure.
            ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "list-PrintManager", ex);
            if (null != errRespDto) {
                return new ResponseEntity(errRespDto, errRespDto.getHttpStatus());
            } else {
                throw ex;
            }
        }

    }

    /**
     * Returns one PSM's details as a PSMDetailsDto with HTTP 200: directory attributes are read
     * first, then runtime values from PSM.info() are written over them. A missing PSM is reported
     * with an error body, while other iPrintExceptions reach the caller unmapped.
     */
    public ResponseEntity<Object> psmDetails(Credential creds, PSMDetailsRequest psmDetailsRequest) throws Exception {
        try {
            logger.debug("PrintManagerService::psmDetails(): - invoked.");
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            server = creds.getServerName();
            PSM psm = new PSM(psmDetailsRequest.getPsmFQDN(), creds.getServerName());
            // The LDAP read below uses the name returned by info(), not the FQDN text from the
            // request.
            PrintManagerInfo psmInfo = psm.info();
            String[] attributesToFetch = {AttrId.CN.getId(), AttrId.ACL.getId(), AttrId.PSM_DBPATH.getId(),
                    AttrId.PSM_IDS.getId(), AttrId.LOCATION.getId()};
            PSMDetailsDto psmDetailsDto = this.ldapService.fetchPSMAtrributes(creds, psmInfo.getName(), attributesToFetch);
            psmDetailsDto.setPsmFQDN(psmInfo.getName());
            psmDetailsDto.setPsmStatus(psmInfo.getStatus());
            psmDetailsDto.setDefault(psmInfo.getIsDefault());
            // setStatus is called twice; the later "success" replaces RUNNING or DOWN, so the
            // running state reaches the caller through setPsmStatus as a boolean.
            psmDetailsDto.setStatus(psmInfo.getStatus() ? PSM_RUNNING : PSM_DOWN);
            psmDetailsDto.setVersion(psmInfo.getVersion());
            psmDetailsDto.setDescription(psmInfo.getDescription());
            psmDetailsDto.seteDirServer(psmInfo.getDsServer());
            psmDetailsDto.setHostNameOrAddress(psmInfo.getHostNameOrAddress());
            psmDetailsDto.setNumberOfPrinters(psmInfo.getNumberPrintersTotal());
            psmDetailsDto.setStatus("success");
            psmDetailsDto.setOperation("get-PrintManager-details");
            logger.debug("PrintManagerService::psmDetails(): - done.");
            return new ResponseEntity(psmDetailsDto, HttpStatus.OK);
        } catch (iPrintException ex) {
            logger.error("PrintManagerService::psmDetails(): - Exception in psmDetails call: ", ex);
            // Only this exact message, compared ignoring case, becomes an error body with code
            // 10485763 sent with HTTP 200; any other iPrintException is rethrown, and because it
            // is thrown from a catch clause it skips the catch (Exception) below and leaves the
            // method unmapped.
            if (ex.getMessage().equalsIgnoreCase("PSM object does not exist. You must create a PSM object to proceed.")) {
                ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "get-PrintManager-details", 10485763, ex.getMessage());
                return new ResponseEntity(errRespDto, HttpStatus.OK);
            } else {
                throw ex;
            }
        } catch (Exception ex) {
            logger.error("PrintManagerService::psmDetails(): - Exception in psmDetails call: ", ex);
            // Failures other than iPrintException, such as LDAP errors from fetchPSMAtrributes,
            // are mapped here.
            ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "get-PrintManager-details", ex);
            if (null != errRespDto) {
                return new ResponseEntity(errRespDto, errRespDto.getHttpStatus());
            } else {
                throw ex;
            }
        }
    }

    /**
     * Deletes the named PSM after its FQDN passes isFDN and answers 200 with a PSMResponse echoing
     * that FQDN; error handling matches psmDetails.
     */
    public ResponseEntity<Object> deletePSM(Credential creds, PSMDetailsRequest psmDeleteDto) throws Exception {
        try {
            logger.debug("PrintManagerService::deletePSM(): - invoked.");
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            String server = creds.getServerName();
            if (!Utils.isFDN(psmDeleteDto.getPsmFQDN())) {
                String errorMessage = "Invalid FQDN format: " + psmDeleteDto.getPsmFQDN();
                ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "delete-PrintManager", 42991620, errorMessage);

                return new ResponseEntity(errRespDto, HttpStatus.BAD_REQUEST);
            }
            PrintManager psm = new PrintManager(psmDeleteDto.getPsmFQDN(), creds.getServerName());
            // The PrintManager is bound to the credential's server, and the same server name is
            // passed again to deletePSM.
            psm.deletePSM(server);
            PSMResponse psmDeleteResponse = new PSMResponse();
            psmDeleteResponse.setStatus("success");
            psmDeleteResponse.setOperation("delete-PrintManager");
            psmDeleteResponse.setPsmFQDN(psmDeleteDto.getPsmFQDN());
            logger.debug("PrintManagerService::deletePSM(): - done.");
            return new ResponseEntity(psmDeleteResponse, HttpStatus.OK);
        } catch (iPrintException ex) {
            logger.error("PrintManagerService::deletePSM(): - Exception in deleting PSM: ", ex);
            // As in psmDetails, only the missing-PSM message maps to HTTP 200 with code 10485763;
            // any other iPrintException is rethrown past the general catch below.
            if (ex.getMessage().equalsIgnoreCase("PSM object does not exist. You must create a PSM object to proceed.")) {
                ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "delete-PrintManager", 10485763, ex.getMessage());
                return new ResponseEntity(errRespDto, HttpStatus.OK);
            } else {
                throw ex;
            }
        } catch (Exception ex) {
            logger.error("PrintManagerService::deletePSM(): - Exception in deleting PSM: ", ex);
            ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "delete-PrintManager", ex);
            if (null != errRespDto) {
                return new ResponseEntity(errRespDto, errRespDto.getHttpStatus());
            } else {
                throw ex;
            }
        }
    }

    /**
     * Starts the named PSM, or takes the default path when no FQDN is given, on the credential's
     * server and answers 200 with a PSMResponse. Library error 33554433 gets its own error body
     * sent with HTTP 200.
     */
    public ResponseEntity<Object> startPSM(Credential creds, PSMRequest psmStartRequest) throws Exception {
        try {
            logger.debug("PrintManagerService::startPSM(): - invoked.");
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            // An empty FQDN is turned into null so that "" and null both take the same path: they
            // skip the isFDN check and the response reports DEFAULT_PSM.
            if (null != psmStartRequest.getPsmFQDN() && psmStartRequest.getPsmFQDN().equals("")) {
                psmStartRequest.setPsmFQDN(null);
            } //make this psmFQDN, null if it is default psm
            // Only a non-null FQDN is validated, because null is the legitimate default-PSM
            // request.
            if (null != psmStartRequest.getPsmFQDN() && !Utils.isFDN(psmStartRequest.getPsmFQDN())) {
                String errorMessage = "Invalid FQDN format: " + psmStartRequest.getPsmFQDN();
                ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "start-PrintManager", 42991620, errorMessage);
                return new ResponseEntity(errRespDto, HttpStatus.BAD_REQUEST);
            }
            // PSM receives null as its name on the default path; start is then given the
            // credential's server explicitly.
            PSM psm = new PSM(psmStartRequest.getPsmFQDN(), creds.getServerName());
            psm.start(creds.getServerName());
            PSMResponse psmStartResponse = new PSMResponse();
            psmStartResponse.setStatus("success");
            psmStartResponse.setOperation("start-PrintManager");
            // Example: a request with FQDN "" reaches this point as null and the response names
            // DEFAULT_PSM, while an FQDN that passed isFDN is echoed back unchanged.
            if (null != psmStartRequest.getPsmFQDN()) {
                psmStartResponse.setPsmFQDN(psmStartRequest.getPsmFQDN());
            } else {
                psmStartResponse.setPsmFQDN(DEFAULT_PSM);
            }
            logger.debug("PrintManagerService::startPSM(): - done.");
            return new ResponseEntity(psmStartResponse, HttpStatus.OK);
        } catch (iPrintException ex) {
            logger.error("iPrintException in starting PSM: ", ex);
            // Library error 33554433 is answered with HTTP 200 and an error body carrying that
            // code and the library message; other iPrintExceptions get the general mapping, and
            // only a null mapping rethrows.
            if (ex.getLibError() == 33554433) {
                ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "start-PrintManager", 33554433, ex.getMessage());
                return new ResponseEntity(errRespDto, HttpStatus.OK);
            } else {
                ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "start-PrintManager", ex);
                if (null != errRespDto) {
                    return new ResponseEntity(errRespDto, errRespDto.getHttpStatus());
                } else {
                    throw ex;
                }
            }
        } catch (Exception ex) {
            logger.error("PrintManagerService::startPSM(): - Exception in starting PSM: ", ex);
            ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "start-PrintManager", ex);
            if (null != errRespDto) {
                return new ResponseEntity(errRespDto, errRespDto.getHttpStatus());
            } else {
                throw ex;
            }
        }
    }

    /**
     * Stops a PSM with the same empty-to-null rule, FQDN check and DEFAULT_PSM naming as startPSM.
     * It has no special case for library error codes, so every failure, iPrintException included,
     * goes through buildErrorResponse.
     */
    public ResponseEntity<Object> stopPSM(Credential creds, PSMRequest psmStopRequest) throws
            Exception {
        try {
            logger.debug("PrintManagerService::stopPSM(): - invoked.");
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            if (null != psmStopRequest.getPsmFQDN() && psmStopRequest.getPsmFQDN().equals("")) {
                psmStopRequest.setPsmFQDN(null);
            }
            if (null != psmStopRequest.getPsmFQDN() && !Utils.isFDN(psmStopRequest.getPsmFQDN())) {
                String errorMessage = "Invalid FQDN format: " + psmStopRequest.getPsmFQDN();
                ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "stop-PrintManager", 42991620, errorMessage);
                return new ResponseEntity(errRespDto, HttpStatus.BAD_REQUEST);
            }
            PSM psm = new PSM(psmStopRequest.getPsmFQDN(), creds.getServerName());
            // stop, like start, is given the credential's server although the PSM was constructed
            // with that same server.
            psm.stop(creds.getServerName());
            PSMResponse psmStopResponse = new PSMResponse();
            psmStopResponse.setStatus("success");
            psmStopResponse.setOperation("stop-PrintManager");
            if (null != psmStopRequest.getPsmFQDN()) {
                psmStopResponse.setPsmFQDN(psmStopRequest.getPsmFQDN());
            } else {
                psmStopResponse.setPsmFQDN(DEFAULT_PSM);
            }
            logger.debug("PrintManagerService::stopPSM(): - done.");
            return new ResponseEntity(psmStopResponse, HttpStatus.OK);
        } catch (Exception ex) {
            logger.error("PrintManagerService::stopPSM(): - Exception in stopping PSM: ", ex);
            ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "stop-PrintManager", ex);
            if (null != errRespDto) {
                return new ResponseEntity(errRespDto, errRespDto.getHttpStatus());
            } else {
                throw ex;
            }
        }
    }

    /**
     * Reports whether a PSM is running, as RUNNING or DOWN, in a PSMStatus body with HTTP 200; an
     * empty or null FQDN follows the same default path as startPSM and stopPSM.
     */
    public ResponseEntity<Object> getPSMStatus(Credential creds, PSMRequest psmStatusRequest) throws
            Exception {
        try {
            logger.debug("PrintManagerService::getPSMStatus(): - invoked.");
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            if (null != psmStatusRequest.getPsmFQDN() && psmStatusRequest.getPsmFQDN().equals("")) {
                psmStatusRequest.setPsmFQDN(null);
            }
            if (null != psmStatusRequest.getPsmFQDN() && !Utils.isFDN(psmStatusRequest.getPsmFQDN())) {
                String errorMessage = "Invalid FQDN format: " + psmStatusRequest.getPsmFQDN();
                ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "get-PrintManager-status", 42991620, errorMessage);

                return new ResponseEntity(errRespDto, HttpStatus.BAD_REQUEST);
            }
            PSM psm = new PSM(psmStatusRequest.getPsmFQDN(), creds.getServerName());
            // status() true gives RUNNING and false gives DOWN; the outer status field stays
            // "success" because the running state travels in psmStatus.
            String psmStatus = psm.status() ? PSM_RUNNING : PSM_DOWN;
            PSMStatus psmStatusResponse = new PSMStatus();
            psmStatusResponse.setStatus("success");
            psmStatusResponse.setOperation("get-PrintManager-status");
            psmStatusResponse.setPsmStatus(psmStatus);
            if (null != psmStatusRequest.getPsmFQDN()) {
                psmStatusResponse.setPsmFQDN(psmStatusRequest.getPsmFQDN());
            } else {
                psmStatusResponse.setPsmFQDN(DEFAULT_PSM);
            }
            logger.debug("PrintManagerService::getPSMStatus(): - done.");
            return new ResponseEntity(psmStatusResponse, HttpStatus.OK);
        } catch (Exception ex) {
            logger.error("PrintManagerService::getPSMStatus(): - Exception in getPSMStatus call: ", ex);
            ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "get-PrintManager-status", ex);
            if (null != errRespDto) {
                return new ResponseEntity(errRespDto, errRespDto.getHttpStatus());
            } else {
                throw ex;
            }
        }
    }

    /**
     * Marks the named PSM as the default and echoes its FQDN. Unlike start, stop and status, an
     * empty or null FQDN gets no special treatment here and is handed to Utils.isFDN like any
     * other value.
     */
    public ResponseEntity<Object> setDefaultPSM(Credential creds, PSMDetailsRequest setDefaultPSMRequest) throws
            Exception {
        try {
            logger.debug("PrintManagerService::setDefaultPSM(): - invoked.");
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            if (!Utils.isFDN(setDefaultPSMRequest.getPsmFQDN())) {
                String errorMessage = "Invalid FQDN format: " + setDefaultPSMRequest.getPsmFQDN();
                ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "set-default-PrintManager", 42991620, errorMessage);

                return new ResponseEntity(errRespDto, HttpStatus.BAD_REQUEST);
            }
            PSM psm = new PSM(setDefaultPSMRequest.getPsmFQDN(), creds.getServerName());
            // setDefault is called only after the FQDN check passes; failures raised by it are
            // mapped in the catch below.
            psm.setDefault();

            PSMResponse setDefaultPSMResponse = new PSMResponse();
            setDefaultPSMResponse.setStatus("success");
            setDefaultPSMResponse.setOperation("set-default-PrintManager");
            setDefaultPSMResponse.setPsmFQDN(setDefaultPSMRequest.getPsmFQDN());
            logger.debug("PrintManagerService::setDefaultPSM(): - done.");
            return new ResponseEntity(setDefaultPSMResponse, HttpStatus.OK);
        } catch (Exception ex) {
            logger.error("PrintManagerService::setDefaultPSM(): - Exception in setDefaultPSM call: ", ex);
            ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "set-default-PrintManager", ex);
            if (null != errRespDto) {
                return new ResponseEntity(errRespDto, errRespDto.getHttpStatus());
            } else {
                throw ex;
            }
        }
    }

    /**
     * Returns the printer redirects configured on one PSM as a ListResponse. Instead of a
     * ResponseEntity, every failure, a bad FQDN included, leaves as an OperationException wrapping
     * an ErrorResponse for "get-redirect-list".
     */
    public ListResponse<PrinterRedirectInfo> getRedirectPAList(Credential creds, String psmFQDN) throws OperationException {
        try {
            logger.debug("PrintManagerService::getRedirectPAList(): - invoked.");
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            if (!Utils.isFDN(psmFQDN)) {
                // Throwing inside the try sends a malformed FQDN through the same catch as library
                // failures, so it too becomes an OperationException carrying code 12582914.
                throw new iPrintException(12582914, "Invalid FQDN format: " + psmFQDN);
            }
            PSM psm = new PSM(psmFQDN, creds.getServerName());
            ArrayList<PrinterRedirect> redirectList = psm.getRedirectedPrintersList();

            // Each PrinterRedirect becomes one PrinterRedirectInfo through its constructor,
            // keeping list order; an empty list still yields a success response with an empty
            // list.
            List<PrinterRedirectInfo> paRedirectList = redirectList.stream().map(PrinterRedirectInfo::new).toList();
            ListResponse<PrinterRedirectInfo> listPARedirectResponse = ListResponse.<PrinterRedirectInfo>builder().success("get-redirect-list").build();
            listPARedirectResponse.setList(paRedirectList);
            logger.debug("PrintManagerService::getRedirectPAList(): - done.");
            return listPARedirectResponse;
        } catch (Exception ex) {
            logger.error("Exception: getRedirectPAList(): ", ex);
            // ErrorResponseBuilder.create() is used here rather than the injected builder, so
            // there is no null case and the exception is always wrapped.
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("get-redirect-list")
                    .build(ex);
            throw new OperationException(errorResponse);
        }

    }

    /**
     * Applies each requested printer-agent redirect on one PSM and collects one outcome per entry
     * in a MultiStatusResponse. Only request-level failures, such as a bad PSM FQDN or a failure
     * building the PSM, throw OperationException; a failure on one printer is recorded and
     * processing continues.
     */
    public MultiStatusResponse setRedirectPA(Credential creds, RedirectPARequest redirectPARequest) throws OperationException {
        try {
            logger.debug("PrintManagerService::setRedirectPA(): - invoked.");
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            if (!Utils.isFDN(redirectPARequest.getPsmFQDN())) {
                throw new iPrintException(12582914, "Invalid FQDN format: " + redirectPARequest.getPsmFQDN());
            }
            PSM psm = new PSM(redirectPARequest.getPsmFQDN(), creds.getServerName());
            List<PrinterRedirectInfo> redirectList = redirectPARequest.getRedirectList();
            MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
            multiStatusResponse.setOperation("set-PrinterAgent-redirect");
            multiStatusResponse.setResource(redirectPARequest.getPsmFQDN());

            // Entries are handled in list order, each inside its own try; for three entries where
            // the second fails, the response holds success, error, success in that order.
            redirectList.forEach(redirect ->
            {
                String prinerName = redirect.getPaName();
                String redirectUrl = redirect.getRedirectUrl();
                // The printer-agent name labels the outcome entry on both the success and the
                // error path.
                String resource = prinerName;
                try {
                    //unset redirection is given by redirectUrl is empty/null
                    if (StringUtils.isEmpty(redirectUrl)) {
                        redirectUrl = null;
                    }
                    // Passing null here clears the redirect for that printer agent, per the rule
                    // above; otherwise the agent is redirected to the given URL.
                    psm.redirectPrinters(prinerName, redirectUrl);
                    OperationResponse response = OperationResponseBuilder.success("set-PrinterAgent-redirect", resource);
                    multiStatusResponse.addResponse(response);
                } catch (Exception ex) {
                    logger.error("PrintManagerService::setRedirectPA(): ", ex);
                    ErrorResponse response = ErrorResponseBuilder.create()
                            .setOperation("set-PrinterAgent-redirect")
                            .setResource(resource)
                            .build(ex);
                    multiStatusResponse.addResponse(response);
                }

            });

            logger.debug("PrintManagerService::setRedirectPA(): - done.");
            return multiStatusResponse;
        } catch (Exception ex) {
            logger.error("PrintManagerService::setRedirectPA(): - Exception in setRedirectPA call: ", ex);
            // The outer error names the PSM as its resource, unlike per-entry errors, which name
            // the printer agent.
            ErrorResponse errorResponse = ErrorResponseBuilder.create()
                    .setOperation("set-PrinterAgent-redirect")
                    .setResource(redirectPARequest.getPsmFQDN())
                    .build(ex);
            throw new OperationException(errorResponse);
        }
    }

    /**
     * Changes a PSM's driver store, the only attribute this method handles. Both the PSM FQDN and
     * the driver store DN must pass isFDN, and a request with no driverStoreDN is refused with 400
     * "Invalid Request Body"; success answers 200 with a PSMResponse.
     */
    public ResponseEntity<Object> modifyPSM(Credential creds, PSMModifyRequest psmModifyRequest) throws
            Exception {
        try {
            logger.debug("PrintManagerService::modifyPSM(): - invoked.");
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);

            if (!Utils.isFDN(psmModifyRequest.getPsmFQDN())) {
                String errorMessage = "Invalid FQDN format: " + psmModifyRequest.getPsmFQDN();
                ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "modify-PrintManager-attributes", 42991620, errorMessage);
                return new ResponseEntity(errRespDto, HttpStatus.BAD_REQUEST);
            }

            // The PrintManager is built once the PSM FQDN has passed, before any driver store
            // checks.
            PrintManager psm = new PrintManager(psmModifyRequest.getPsmFQDN(), creds.getServerName());
            if (psmModifyRequest.getDriverStoreDN() != null) {
                if (!Utils.isFDN(psmModifyRequest.getDriverStoreDN())) {
                    String errorMessage = "Invalid FQDN format: " + psmModifyRequest.getDriverStoreDN();
                    ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "modify-PrintManager-attributes", 42991620, errorMessage);
                    return new ResponseEntity(errRespDto, HttpStatus.BAD_REQUEST);
                }
                // The update runs only after the driver store DN has passed its own isFDN check,
                // which returns 400 with code 42991620 otherwise.
                psm.updatePSMDriverStore(psmModifyRequest.getDriverStoreDN());
            }
            // A non-null DN has already been applied above, so this branch only catches a request
            // that names nothing to modify, which is then rejected with code 42991620.
            if (psmModifyRequest.getDriverStoreDN() == null) {
                String errorMessage = "Invalid Request Body";
                ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "modify-PrintManager-attributes", 42991620, errorMessage);
                return new ResponseEntity(errRespDto, HttpStatus.BAD_REQUEST);

            }
            PSMResponse psmModifyResponse = new PSMResponse();
            psmModifyResponse.setStatus("success");
            psmModifyResponse.setOperation("modify-PrintManager-attributes");
            psmModifyResponse.setPsmFQDN(psmModifyRequest.getPsmFQDN());
            logger.debug("PrintManagerService::modifyPSM(): - done.");
            return new ResponseEntity(psmModifyResponse, HttpStatus.OK);
        } catch (Exception ex) {
            logger.error("PrintManagerService::modifyPSM(): - Exception in modifyPSM call: ", ex);
            // Exceptions from the driver store update, or from constructing the PrintManager, are
            // mapped here, with a rethrow when the builder returns null.
            ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "modify-PrintManager-attributes", ex);
            if (null != errRespDto) {
                return new ResponseEntity(errRespDto, errRespDto.getHttpStatus());
            } else {
                throw ex;
            }
        }
    }
}
