/*
 * Backs the driver store management API for a Spring web layer. Each public method first stores
 * the caller's credentials in the shared CredentialStore singleton, then builds DriverStore, Ids,
 * Driver, DriverStoreResource or PrintManager objects against a server and turns the result into a
 * response DTO. The create, list, details, delete, state and status methods return a
 * ResponseEntity and map exceptions through errorResponseBuilder. The driver, association, copy
 * and move methods throw OperationException wrapping an ErrorResponse instead. Bulk deletes and
 * associations record a success or error per item in a MultiStatusResponse. Copy and move first
 * fetch the destination's object config over REST using the caller's Authorization header.
 */
package com.norberen.service.iprint.management.admin.services;

import com.norberen.service.iprint.common.application.PlatformType;
import com.norberen.service.iprint.common.config.AppConfigs;
import com.norberen.service.iprint.management.admin.common.ErrorResponseBuilder;
import com.norberen.service.iprint.management.admin.common.RestClientHelper;
import com.norberen.service.iprint.management.admin.exception.OperationException;
import com.norberen.service.iprint.management.admin.ipp.DriverStore;
import com.norberen.service.iprint.management.admin.ipp.DriverStoreResource;
import com.norberen.service.iprint.management.admin.ipp.PrintManager;
import com.norberen.service.iprint.management.request.dto.AssociatePpdToPdeRequest;
import com.norberen.service.iprint.management.request.dto.CopyDSRepoRequest;
import com.norberen.service.iprint.management.request.dto.CreateIDSRequest;
import com.norberen.service.iprint.management.request.dto.IDSDetailsRequest;
import com.norberen.service.iprint.management.request.dto.iObjectConfig;
import com.norberen.service.iprint.management.response.dto.DriverDetails;
import com.norberen.service.iprint.management.response.dto.DriverListResponse;
import com.norberen.service.iprint.management.response.dto.ErrorResponse;
import com.norberen.service.iprint.management.response.dto.IdsDetails;
import com.norberen.service.iprint.management.response.dto.IdsListResponse;
import com.norberen.service.iprint.management.response.dto.IdsResponse;
import com.norberen.service.iprint.management.response.dto.IdsStatus;
import com.norberen.service.iprint.management.response.dto.MultiStatusResponse;
import com.norberen.service.iprint.management.response.dto.OperationResponse;
import com.norberen.service.iprint.management.response.dto.OperationResponseBuilder;
import com.norberen.service.iprint.management.response.dto.PSMDetailsDto;
import com.norberen.service.iprint.management.security.ProxyAdminConfig;
import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;
import com.novell.service.iPrint.infrastructure.objectStore.LDAPCertException;
import com.novell.service.iPrint.infrastructure.objectStore.ObjectStoreException;
import com.novell.service.iPrint.iprntman.Driver;
import com.novell.service.iPrint.iprntman.Ids;
import com.novell.service.iPrint.iprntman.Misc;
import com.novell.service.iPrint.iprntman.PrintManagerInfo;
import com.novell.service.iPrint.shared.AttrId;
import com.novell.service.iPrint.shared.IdsInfo;
import com.novell.service.iPrint.shared.PrinterDriverInfo;
import com.novell.service.iPrint.shared.ResourceOSType;
import com.novell.service.iPrint.shared.iPrintException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.utils.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClient;

/**
 * Spring bean named "driverStoreService"; Spring passes the three constructor arguments, so the
 * bean can't be created if reading the proxy host throws.
 */
@Service("driverStoreService")
public class DriverStoreService {
	
	/**
	 * Uses the runtime class, so a subclass logs under its own name.
	 */
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Used both as the default repository name and as a resource type that keeps every driver in
	 * listDriversForRepo, where the check ignores case.
	 */
	private static final String TYPE_ALL  = "all";
	/**
	 * Resource type a caller may send; listDriversForRepo turns it into TYPE_MAC_DRIVER_PACKAGE
	 * before filtering.
	 */
	private static final String TYPE_MAC_PDE = "mac-pde";
	/**
	 * Caller-side alias that listDriversForRepo turns into TYPE_PRINTER_DRIVER.
	 */
	private static final String TYPE_DRIVER = "driver";
	/**
	 * Driver type the store reports for a PDE; associateMacPpdToPde accepts a PDE name only if a
	 * driver of this type has exactly that name.
	 */
	private static final String TYPE_MAC_DRIVER_PACKAGE = "dmg";
	/**
	 * Default resource type for listDriversForRepo. It is also the type deleteMultipleDrivers
	 * scans for when finding printer drivers that reference a PDE.
	 */
	private static final String TYPE_PRINTER_DRIVER = "printer-driver";
	/**
	 * Repository whose entries deleteMultipleDrivers handles in a separate pass, since a PDE there
	 * may be referenced by printer drivers.
	 */
	private static final String REPO_DRIVER_STORE_MAC = "driver_mac-os-x_noarch_en";
	/**
	 * The %s is filled with the destination server host in getRemoteDSObjectConfig, which calls
	 * this endpoint with PUT.
	 */
	private static final String URI_IDS_GET_CONFIG = "https://%s/iprintmanage/api/v1/ids/get-ds-object-config";

	private ProxyAdminConfig proxyAdminConfig;
	/**
	 * Host read from the proxy config at construction. The methods below take their server from
	 * the credentials, and several declare a local named server that hides this field.
	 */
	private String server;
	private LDAPService ldapService;
	private ErrorResponseBuilder errorResponseBuilder;
    /**
     * Created by the constructor rather than injected; copyDriverStoreRepo uses it to grant and
     * then revoke manager rights on the destination.
     */
    private final LdapRightsManagement ldapRightsManagement;

	/**
	 * Any exception from getProxyConfig() or getHost() is logged and rethrown. In that case
	 * ldapRightsManagement is never assigned and bean creation fails.
	 */
	public DriverStoreService(ProxyAdminConfig proxyAdminConfig, LDAPService ldapService, ErrorResponseBuilder errorResponseBuilder) throws Exception{
		
		this.proxyAdminConfig = proxyAdminConfig;
		this.ldapService = ldapService;
		this.errorResponseBuilder = errorResponseBuilder;
		logger.debug("DriverStoreService::constructor(): - invoked.");
		try{
			this.server = this.proxyAdminConfig.getProxyConfig().getHost();
			logger.debug("DriverStoreService::constructor(): - done.");
		}
		catch(Exception ex){
			logger.error("DriverStoreService::constructor(): - Exception: ", ex);
			throw ex;
		}
        // Reached only after the proxy host was read without error.
        this.ldapRightsManagement = new LdapRightsManagement();
	}
	
	/**
	 * This function performs driver store creation.
	 * 1) Receives credentials & other parameters from request body api.
	 * 2) Convert input parameters for driver store creation.
	 * 3) call the driverstore creation function.
	 * 4) Return respective response in case of successful or unlikely failure.
	 */
	public ResponseEntity<Object> createDriverStore(Credential creds, CreateIDSRequest createIdsReq) throws Exception{
		
		// Failures anywhere in the try block become an error ResponseEntity; the exception
		// propagates only when the builder returns null.
		logger.debug("DriverStoreService::createDriverStore(): -  invoked.");
		
		OperationResponse createIDSRespDto = new OperationResponse();
		ErrorResponse errRespDto;
		
		try{
			
			// Keys the credentials by the request's target server, not by the server named inside
			// the credentials. That is the same server the DriverStore below is built against.
			CredentialStore.CREDENTIALSTORE.storeCredentials(createIdsReq.getTargetServer(), creds);
			
			/**
			 * Creating objects for driver store creation function.
			 */
			DriverStore ids = new DriverStore(createIdsReq.getIdsFQDN(), createIdsReq.getTargetServer());
			// Any exception from createDS skips the success fields and goes to the catch block.
			ids.createDS(createIdsReq.geteDirServer(), createIdsReq.getSecret());
			
		
			/**
			 * Preparing driver store creation response in case of successful creation.
			 */
			createIDSRespDto.setStatus("success");
			createIDSRespDto.setOperation("create-DriverStore");
			createIDSRespDto.setResource(createIdsReq.getIdsFQDN());
		}
		catch(Exception ex){
			logger.error("DriverStoreService::createDriverStore(): -  Exception in creating Driverstore: ", ex);
			
			// The builder maps the exception to an ErrorResponse that carries its own HTTP status,
			// labelled with the operation string.
			errRespDto = this.errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC,
																	  "create-DriverStore",
																	  ex);
			if(null != errRespDto)
				return new ResponseEntity<Object>(errRespDto, errRespDto.getHttpStatus());
			else{
				
				//No error response could be built; rethrow.
				throw ex; 
			}
		}
		
		logger.debug("DriverStoreService::createDriverStore(): - done.");
		
		// Reached only when createDS returned normally.
		return new ResponseEntity<Object>(createIDSRespDto, HttpStatus.OK);
	}
	
	/***
	 * This function performs listing of all the driver stores.
	 * 1) Receives credentials for ldap search.
	 * 2) Gets all the ids FQDN for listing all the driver stores.
	 * 3) If ids FQDN are received, fetches other related attributes of idss from edirectory.
	 * 4) Put all the responses into IdsListResponse JO.
	 * 
	 */
	public ResponseEntity<Object> listDriverStores(Credential creds) throws Exception{
		
		logger.debug("DriverStoreService::listDriverStores(): - invoked.");
		
		IdsListResponse idsListResponse;
		ErrorResponse errRespDto;
		
		try{
			
			// Unlike createDriverStore, the one-argument form is used, and the server comes from
			// the credentials.
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
			
			String server = creds.getServerName();
						
			/**
			 * Creating objects for driver store listing function.
			 */
			String idsFDN = null;
			// The Ids object is built with a null FDN because only list() is called on it here.
			Ids ids = new Ids(idsFDN, server);
			
		
			/**
			 * Driver store search within the eDirectory.
			 */
			IdsInfo idsInfos[] = ids.list();

			// Starts empty so that a search returning null or no entries still yields a success
			// response with an empty list.
			ArrayList<IdsDetails> idsList = new ArrayList<IdsDetails>();

			/***
			 * Forming IdsListResponse type variable; the list is empty unless driver stores are found.
			 */
			idsListResponse = new IdsListResponse();
			// The response is filled in before the LDAP lookup, so only the list is replaced when
			// driver stores are found.
			idsListResponse.setStatus("success");
			idsListResponse.setOperation("list-DriverStore");
			idsListResponse.setIdsList(idsList);

			/***
			 * If list of ids objects are received, finding individual object specific information.
			 */
			if(null != idsInfos && idsInfos.length > 0){
				
				//set of attributes to be fetched.
				String[] attributesToFetch = {
					    AttrId.IDS_CN.getId(), 
					    AttrId.DESCRIPTION.getId(), 
					    AttrId.IDS_CUSTOMERS.getId(), 
					    AttrId.LOCATION.getId(), 
					    AttrId.IDS_VERSION.getId()};

				/**
				 * LDAP search function call for fetching drive store related attributes.
				 */
				idsList = this.ldapService.fetchDriverStoreList(creds, attributesToFetch, idsInfos);
				// fetchDriverStoreList returns a new list, which replaces the empty one set
				// earlier.
				idsListResponse.setIdsList(idsList);
			}
		}
		catch(iPrintException ex){
			// Must precede the generic catch so the missing-store case can be checked first.
			logger.error("DriverStoreService::listDriverStores(): - iPrintException occurred in listing Driverstore\n", ex);
			
			/***
			 * A missing driver store is reported as success with an empty list.
			 */
			if(ex.getMessage().equalsIgnoreCase("IDS object does not exist. You must create an IDS object to proceed.")){
				// The match compares the whole message text, ignoring case. Any other
				// iPrintException falls through to the normal error path below.
				ArrayList<IdsDetails> idsList = new ArrayList<IdsDetails>();
				IdsListResponse idsListResp = new IdsListResponse();
				idsListResp.setStatus("success");
				idsListResp.setOperation("list-DriverStore");
				idsListResp.setIdsList(idsList);
				return new ResponseEntity<Object>(idsListResp, HttpStatus.OK);
			}

			// Any other iPrintException is mapped exactly as the generic exceptions are.
			errRespDto = this.errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC,
																	  "list-DriverStore",
																	  ex);
			if(null != errRespDto)
				return new ResponseEntity<Object>(errRespDto, errRespDto.getHttpStatus());
			else{
				//No error response could be built; rethrow.
				throw ex;
			}
		}
		catch(Exception ex){
			// Covers all non-iPrintException failures, including those from the LDAP attribute
			// fetch.
			logger.error("DriverStoreService::listDriverStores(): - Exception in listing Driverstore: ", ex);
			
			errRespDto = this.errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC,
																	  "list-DriverStore",
																	  ex);
			if(null != errRespDto)
				return new ResponseEntity<Object>(errRespDto, errRespDto.getHttpStatus());
			else{
				
				//No error response could be built; rethrow.
				throw ex; 
			}
		}
		
		logger.debug("DriverStoreService::listDriverStores(): - done.");
		
		return new ResponseEntity<Object>(idsListResponse, HttpStatus.OK);
	}
	
	/***
	 * This function performs fetching the details of the specific driver store.
	 * 1) Receives credentials for ldap search.
	 * 2) Receives Driver Store FQDN for ldap search.
	 * 3) Fetching required details related to driver store attributes.
	 * 4) Loading the same into IdsDetails JO.
	 * 
	 */
	public ResponseEntity<Object> getDriverStoreDetails(Credential creds, IDSDetailsRequest idsDetailsDto) throws Exception{
		
		logger.debug("DriverStoreService::getDriverStoreDetails(): - invoked.");
		
		IdsDetails idsDetails = null;
		ErrorResponse errRespDto;
		
		try{
			
			// The server for both the Ids lookup and the LDAP read comes from these credentials.
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
			
			String server = creds.getServerName();
			
			String idsFDN = idsDetailsDto.getIdsFQDN();

			// Unlike the listing, this Ids object addresses the one driver store named in the
			// request.
			Ids ids = new Ids(idsFDN, server);
			// info() supplies the FDN, repositories, status, address and tree; the LDAP read
			// supplies the remaining attributes.
			IdsInfo idsInfo = ids.info();
			
			/**
			 * Set of attributes to be fetched.
			 */
			String[] attributesToFetch = {
				    AttrId.IDS_CN.getId(), 
				    AttrId.DESCRIPTION.getId(), 
				    AttrId.IDS_CUSTOMERS.getId(), 
				    AttrId.LOCATION.getId(), 
				    AttrId.IDS_VERSION.getId(),
				    AttrId.IDS_ACL.getId()};
			
			// Reads by the FDN that info() returned rather than the request's value. IDS_ACL is
			// fetched here but not in the listing.
			idsDetails = this.ldapService.fetchDriverStoreAttributes(creds, idsInfo.getIdsFDN(), attributesToFetch);
			
			/**
			 * Supported repositories.
			 * From IdsInfo.
			 */
			idsDetails.setReposSupported(idsInfo.getRepositoryNamesSupported());
			/**
			 * FDN Attribute.
			 * From IdsInfo.
			 */
			idsDetails.setDriverStoreFQDN(idsInfo.getIdsFDN());
			/**
			 * Status Attribute.
			 * From IDSInfo.
			 */
			idsDetails.setIdsStatus(idsInfo.getIdsStatus());
			/**
			 * Network Attribute.
			 * From IDSInfo.
			 */
			idsDetails.setNetworkAddress(idsInfo.getIdsAddress());
			/**
			 * eDirectory Tree
			 */
			idsDetails.seteDirTree(idsInfo.getIdsEdirTree());
			
			// Status and operation are set on the attribute DTO itself, so the details and the
			// outcome travel in one object.
			idsDetails.setStatus("success");
			idsDetails.setOperation("get-DriverStore-details");
	
		}
		catch(Exception ex){
			logger.error("DriverStoreService::getDriverStoreDetails(): - Exception in fetching details of Driver Store: ", ex);
			
			errRespDto = this.errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC,
																	  "get-DriverStore-details",
																	  ex);
			if(null != errRespDto)
				return new ResponseEntity<Object>(errRespDto, errRespDto.getHttpStatus());
			else{
				
				//No error response could be built; rethrow.
				throw ex; 
			}
					
		}
		
		logger.debug("DriverStoreService::getDriverStoreDetails(): - done.");
		
		return new ResponseEntity<Object>(idsDetails, HttpStatus.OK);
	}
	
	/***
	 * This function performs deletion of driver store.
	 * 1) Receives credentials for driver store deletion.
	 * 2) Receivs driver store FQDN to be deleted.
	 * 3) Calls the driver store deletion function.
	 * 4) Loads and returns respective response in case of success or unlikely failure.
	 * 
	 */
	public ResponseEntity<Object> deleteDriverStore(Credential creds, IDSDetailsRequest idsDetailsDto) throws Exception{
		
		logger.debug("DriverStoreService::deleteDriverStore(): - invoked.");
		
		IdsResponse idsDeleteResponse;
		ErrorResponse errRespDto;
		
		try{
			
			// The DriverStore below is built for the server named in these credentials.
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
			
			String server = creds.getServerName();
						
			/**
			 * Creating objects for driver store deletion function.
			 */
			DriverStore ids = new DriverStore(idsDetailsDto.getIdsFQDN(), server);
			// Deletes the store named by the request's FQDN, and the response echoes that same
			// FQDN.
			ids.deleteDS();
			
			/**
			 * Success case preparing response.
			 */
			idsDeleteResponse = new IdsResponse();
			idsDeleteResponse.setStatus("success");
			idsDeleteResponse.setOperation("delete-DriverStore");
			idsDeleteResponse.setIdsFQDN(idsDetailsDto.getIdsFQDN());
		}
		catch(Exception ex){
			logger.error("DriverStoreService::deleteDriverStore(): - Exception in deleting Driver Store: ", ex);
			
			errRespDto = this.errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC,
																	  "delete-DriverStore",
																	  ex);
			if(null != errRespDto)
				return new ResponseEntity<Object>(errRespDto, errRespDto.getHttpStatus());
			else{
				
				throw ex; //No error response could be built; rethrow.
			}
		}
		
		logger.debug("DriverStoreService::deleteDriverStore(): - done.");
		
		return new ResponseEntity<Object>(idsDeleteResponse, HttpStatus.OK);

	}
	
	/***
	 * This function starts or stops the driver store.
	 * 1) Receives credentials for the driver store operation.
	 * 2) Receives the requested state ("start" or "stop").
	 * 3) Calls the driver store start or stop function.
	 * 4) Loads and returns respective response in case of success or unlikely failure.
	 * 
	 */
	public ResponseEntity<Object> changeDriverStoreState(Credential creds, String state) throws Exception{
		
		logger.debug("DriverStoreService::changeDriverStoreState(): - invoked.");
		
		IdsResponse idsStateResponse;
		ErrorResponse errRespDto;
		
		try{
			
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
			
			logger.debug("DriverStoreService::changeDriverStoreState(): - Performing driver store state:" + state);
			
			// No FDN is given; the operation targets the server named in the credentials.
			Ids ids = new Ids(null, creds.getServerName());
			// The state match is exact and case-sensitive, so "Start" selects neither branch.
			if(state.equals("start"))
				ids.start();
			else if(state.equals("stop"))
				ids.stop();
		
			/**
			 * Success case preparing response.
			 */
			idsStateResponse = new IdsResponse();
			idsStateResponse.setStatus("success");
			// The operation name is chosen by the same comparison as the call above, so it names
			// the action performed.
			if(state.equals("start"))
				idsStateResponse.setOperation("start-DriverStore");
			else if(state.equals("stop"))
				idsStateResponse.setOperation("stop-DriverStore");
		}
		catch(Exception ex){
			logger.error("DriverStoreService::changeDriverStoreState(): - Exception in changing Driver Store state: ", ex);
			errRespDto = this.errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC,
																	  "stop-DriverStore",
																	  ex);
			if(null != errRespDto)
				return new ResponseEntity<Object>(errRespDto, errRespDto.getHttpStatus());
			else{
				//No error response could be built; rethrow.
				throw ex; 
			}
		}
		
		logger.debug("DriverStoreService::changeDriverStoreState(): - done.");
		
		return new ResponseEntity<Object>(idsStateResponse, HttpStatus.OK);

	}

	/***
	 * This function fetches the status of the driver store.
	 * 1) Receives credentials for ldap server communication.
	 * 2) Calls driverstore operations like ids status.
	 * 3) Loading & returning respective response in case of success or unlikely errors.
	 */
	public ResponseEntity<Object> getDriverStoreStatus(Credential creds) throws Exception{
		
		logger.debug("DriverStoreService::getDriverStoreStatus(): - invoked.");
		
		IdsStatus idsStatusResponse;
		ErrorResponse errRespDto;
		
		try{
			
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
			
			/**
			 * Creating objects for driver store status function
			 * and retrieving the driver store status.
			 */
			Ids ids = new Ids(null, creds.getServerName());
			// The status text from the driver store goes into the response unchanged.
			String idsStatus = ids.status();
			
			/**
			 * Success case preparing response.
			 */
			idsStatusResponse = new IdsStatus();
			idsStatusResponse.setStatus("success");
			idsStatusResponse.setOperation("get-DriverStore-status");
			idsStatusResponse.setIdsStatus(idsStatus);
		}
		catch(Exception ex){
			logger.error("DriverStoreService::getDriverStoreStatus(): - Exception in fetching Driver Store status: ", ex);
			
			errRespDto = this.errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC,
																	  "get-DriverStore-status",
																	  ex);
			if(null != errRespDto)
				return new ResponseEntity<Object>(errRespDto, errRespDto.getHttpStatus());
			else{
				//No error response could be built; rethrow.
				throw ex; 
			}
		}
		
		logger.debug("DriverStoreService::getDriverStoreStatus(): - done.");
		
		return new ResponseEntity<Object>(idsStatusResponse, HttpStatus.OK);

	}

	/***
	 * This function gets the drivers available in a driver store repository.
	 * 1) Receives credentials for Driver management related operations.
	 * 2) Receives the repository name and resource type.
	 * 3) Maps the requested resource type to the driver store's types.
	 * 4) Calls the fetching list of drivers availble across driverstore.
	 * 5) Loading list of all values into DriverListResponse.
	 * 
	 */
	public DriverListResponse listDriversForRepo(Credential creds, String repoName, String resourceType) throws OperationException{
		
		logger.debug("DriverStoreService::listDriversForRepo(): - invoked.");
		
		DriverListResponse driverListResponse = new DriverListResponse();
		
		
		try{
			
			// Stored before any driver store call, including the appliance address lookup below.
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
			
			String server = creds.getServerName();
			
			/***
			 * Default repository.
			 */
			if(StringUtils.isEmpty(repoName)){
				// A null or empty repository name becomes "all".
				repoName = TYPE_ALL;
			}
			
			/***
			 * Resource type mapping to driver store's values.
			 */
			if(StringUtils.isEmpty(resourceType)){
				// Maps request types to store types. For example, null or "" and "driver" become
				// "printer-driver", "mac-pde" becomes "dmg", and "all" stays as is. Any other
				// value is kept and later compared exactly to each driver's type.
				resourceType = TYPE_PRINTER_DRIVER;
			}
			else if(resourceType.equals(TYPE_DRIVER)){
				resourceType = TYPE_PRINTER_DRIVER;
			}
			else if(resourceType.equals(TYPE_MAC_PDE)){
				resourceType = TYPE_MAC_DRIVER_PACKAGE;
			}
			else if(resourceType.equals(TYPE_ALL)){
				resourceType = TYPE_ALL;
			}

			//if Appliance server is reporting, get the ids repo address.
			AppConfigs appConfigs = AppConfigs.getInstance();
			if(appConfigs.getCurrentPlatform() == PlatformType.APPLIANCE){
				// On an appliance, the server becomes the host and port part of the IDS IPP URI.
				// getApplianceIdsRepoAddr returns an empty string if any step of that lookup
				// fails.
				server = getApplianceIdsRepoAddr(creds);
			}

			/**
			 * Creating Drivers object.
			 */
			Driver driver = new Driver(server, repoName);
		
			/**
			 * Fetching drivers from driver store.
			 */
			PrinterDriverInfo driverArray[] = driver.list();
			
			/**
			 * Formatting lists of all the drivers.
			 */
			List<DriverDetails> driverList = new ArrayList<DriverDetails>();
			// Every driver is copied into a DTO before the type filter decides whether to keep it.
			for (PrinterDriverInfo driverInfo : driverArray)
			{
				DriverDetails driverDetails = new DriverDetails();
				 driverDetails.setDriverName(driverInfo.getDriverName());
				 driverDetails.setResourceOS(driverInfo.getResourceOS());
				 driverDetails.setResourceURI(driverInfo.getResourceURI());
				 driverDetails.setSize(driverInfo.getSize());
				 driverDetails.setVersion(driverInfo.getVersion());
				 driverDetails.setResourceType(driverInfo.getDriverType());
				 driverDetails.setPdeName(driverInfo.getPdeName());

				// The type match is exact and case-sensitive, while the "all" check ignores case.
				// For example, with resourceType "dmg", a "printer-driver" entry is skipped and a
				// "dmg" entry is kept.
				if (driverInfo.getDriverType().equals(resourceType)) {
					driverList.add(driverDetails);
				} 
				else if (resourceType.equalsIgnoreCase(TYPE_ALL)) {
					driverList.add(driverDetails);
				}
			}
			
			/***
			 * Success case preparing driver list response.
			 */
			driverListResponse.setStatus("success");
			driverListResponse.setOperation("list-Drivers");
			driverListResponse.setDriverList(driverList);
		
		}
		catch(iPrintException ex){
			// Both catch blocks wrap the error in OperationException, so this method never returns
			// a partial list.
			logger.error("DriverStoreService::listDriversForRepo(): - Exception in fetching list of drivers for a repo ", ex);		
			// An iPrintException whose message contains "Invalid osType input" is reported as 400
			// BAD_REQUEST with a fixed code. Other iPrintExceptions are built from the exception
			// itself.
			if (ex.getMessage().contains("Invalid osType input")) {
				ErrorResponse errorResponse = ErrorResponseBuilder.create()
						.setOperation("list-Drivers")
						.build(33554438, ex.getMessage())
						.setHttpStatus(HttpStatus.BAD_REQUEST);
				throw new OperationException(errorResponse);
			}
		
			ErrorResponse errorResponse = ErrorResponseBuilder
					.create()
					.setOperation("list-Drivers")
					.build(ex);		
			
			throw new OperationException(errorResponse);
		}
		catch (Exception ex) {
			// Covers failures outside the driver store library, such as a null driver array or a
			// null driver type during filtering.
			logger.error("DriverStoreService::listDriversForRepo(): - Exception in fetching list of drivers for a repo ", ex);		
			ErrorResponse errorResponse = ErrorResponseBuilder
					.create()
					.setOperation("list-Drivers")
					.build(ex);		
			
			throw new OperationException(errorResponse);
		}		
		logger.debug("DriverStoreService::listDriversForRepo(): - done.");
		
		return driverListResponse;
	}

	/**
	 * Lists the repository, finds a driver whose name matches ignoring case, and deletes it by its
	 * resource URI. A missing driver raises iPrintException 1030 inside the try, so the caller
	 * receives it as an OperationException like any other failure.
	 */
	public OperationResponse deleteDriver(Credential creds, String repoName, String driverName) throws OperationException{
		try {
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
			
			/**
			 * Creating Driver object.
			 */
			Driver driver = new Driver(creds.getServerName(), repoName);
			
			// The name lookup needs the full listing because deletion works by resource URI, not
			// by name.
			PrinterDriverInfo[] printerDrivers = driver.list();
			
			//Find driver with given name
			Optional<PrinterDriverInfo> opDriver = Arrays.stream(printerDrivers)
			.filter(d -> driverName.equalsIgnoreCase(d.getDriverName()))
			.findAny();
			
			// Thrown inside the try, so it reaches the caller through the catch below as an
			// OperationException.
			if (!opDriver.isPresent()) {
				throw new iPrintException(1030, "Driver Doesn't exist: " + driverName);
			}
			
			// If several drivers match ignoring case, findAny picks one of them and only that one
			// is deleted.
			driver.deleteDriverResource(opDriver.get().getResourceURI());
			
			// The resource label joins the request's repository and driver name with "/".
			return OperationResponseBuilder.success("delete-driver", repoName + "/" + driverName);
		}
		catch (Exception ex) {
			logger.error("Exception deleting the driver from driver-store: " + repoName + "/" + driverName);		
			ErrorResponse errorResponse = ErrorResponseBuilder
					.create()
					.setOperation("delete-driver")
					.build(ex);		
			
			throw new OperationException(errorResponse);
		}		
	}
	
	/**
	 * Groups the requested drivers by the repository parsed from each resource URI. The mac
	 * repository is handled first: a PDE referenced by printer drivers is removed with
	 * deleteMacPde, and every other driver is deleted by resource URI. Per-item failures are
	 * recorded and the loop continues. Failures outside those items, such as storing credentials
	 * or listing a repository, abort the whole call with an OperationException.
	 */
	public MultiStatusResponse deleteMultipleDrivers(Credential creds, List<DriverDetails> printerDrivers)  throws OperationException{
		try {
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);

			// Keyed by repository name; a URI without a "/ids/<name>/" segment is grouped under a
			// null key.
			HashMap<String,List <DriverDetails>> mapRepoDriver = new HashMap<String,List <DriverDetails>>();
			
			List <DriverDetails> macDriversToDelete = new ArrayList<DriverDetails>();
			
			printerDrivers
			.forEach(printerDriver -> {
				String resourceURI = printerDriver.getResourceURI();
				// For example, ".../ids/driver_mac-os-x_noarch_en/x" yields
				// "driver_mac-os-x_noarch_en".
				String repoName = getRepoNameFromResourceURL(resourceURI);
				// The comparison ignores case, so repository names that differ only in case also
				// go to the mac pass.
				if (StringUtils.isNotEmpty(repoName) && repoName.equalsIgnoreCase(REPO_DRIVER_STORE_MAC)) {
					//Collect the macDrivers for deletion separately.
					macDriversToDelete.add(printerDriver);
				}
				else {				
					//assemble driverNames with repo				
					mapRepoDriver.computeIfAbsent(repoName, k -> new ArrayList<>()).add(printerDriver);
				}
			});
			
			MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
			multiStatusResponse.setOperation("delete-driver");

			// The mac repository is listed only when the request contains mac drivers.
			if (!macDriversToDelete.isEmpty()) {

				Driver driverObj = new Driver(creds.getServerName(), REPO_DRIVER_STORE_MAC);
				PrinterDriverInfo[] macDrivers = driverObj.list();
				// Maps each PDE name to the resource URIs of printer drivers in the mac repository
				// that name it. Entries of other types or with an empty PDE name are left out.
				HashMap<String,List <String>> mapPDEAssociation = new HashMap<String,List <String>>();
				// Mac drivers that no printer driver references, deleted later like any other
				// driver.
				List <DriverDetails> listPPDsToDelete = new ArrayList<DriverDetails>();
				
				//Map each PDE name to the resource URIs of the printer drivers associated with it
		        Arrays.stream(macDrivers)
		        .filter(d -> d.getDriverType().equals(TYPE_PRINTER_DRIVER))
		        .filter(d -> StringUtils.isNotEmpty(d.getPdeName()))
		        .forEach(d -> mapPDEAssociation.computeIfAbsent(d.getPdeName(), k-> new ArrayList<String>()).add(d.getResourceURI()));
		        
				macDriversToDelete
				.forEach(macDriver -> {
					
					// The lookup uses the requested driver's name as the key, with an exact,
					// case-sensitive match.
					List<String> listAssociation = mapPDEAssociation.get(macDriver.getDriverName());
					if (listAssociation == null || listAssociation.isEmpty()) {
						// With no references, it is deferred to the generic per-repository pass.
						listPPDsToDelete.add(macDriver);
					}
					else {
						try {
							// Passes the PDE name together with every referencing printer-driver
							// URI in one call.
							driverObj.deleteMacPde(macDriver.getDriverName(), listAssociation.toArray(new String[0]));
							OperationResponse response = OperationResponseBuilder.success("delete-driver", REPO_DRIVER_STORE_MAC + "/" + macDriver.getDriverName());
			        		multiStatusResponse.addResponse(response);							
						} catch (Exception driverEx) {
							// A failure is recorded for this item only, and the loop moves on to
							// the next mac driver.
							ErrorResponse errorResponse = ErrorResponseBuilder
									.create()
									.setOperation("delete-driver")
									.setResource(REPO_DRIVER_STORE_MAC + "/" + macDriver.getDriverName())
									.build(driverEx);
							multiStatusResponse.addResponse(errorResponse);											
						}
					}
				});
				// Adds the leftover mac drivers under the exact constant name. If every one was
				// referenced, the list is empty and that repository pass deletes nothing.
				mapRepoDriver.put(REPO_DRIVER_STORE_MAC, listPPDsToDelete);
			}
			
			// HashMap iteration order is unspecified, so responses from different repositories may
			// appear in any order.
			for (String repoName : mapRepoDriver.keySet()) {
				
				List <DriverDetails> listPrinterDrivers = mapRepoDriver.get(repoName);
				
				/**
				 * Creating Driver object.
				 */
				Driver driver = new Driver(creds.getServerName(), repoName);
				
				PrinterDriverInfo[] macDrivers = null;
				if (repoName.equals(REPO_DRIVER_STORE_MAC)) {
					macDrivers = driver.list();
				}
				
				//For each driver
				for (DriverDetails printerDriver : listPrinterDrivers) {
					
					try {
						// Each driver is deleted by its resource URI, and its outcome is recorded
						// whether it succeeds or fails.
						driver.deleteDriverResource(printerDriver.getResourceURI());
						OperationResponse response = OperationResponseBuilder.success("delete-driver", repoName + "/" + printerDriver.getDriverName());
		        		multiStatusResponse.addResponse(response);
					} catch (Exception ex) {
						ErrorResponse errorResponse = ErrorResponseBuilder
								.create()
								.setOperation("delete-driver")
								.setResource(repoName + "/" + printerDriver.getDriverName())
								.build(ex);
						multiStatusResponse.addResponse(errorResponse);						
					}
				}	
			}
			

			// Returned even if every item failed; the per-item entries carry the errors.
			return multiStatusResponse;			
		} catch (Exception ex) {
			ErrorResponse errorResponse = ErrorResponseBuilder
					.create()
					.setOperation("delete-driver")
					.build(ex);		
			
			throw new OperationException(errorResponse);
		}		
	}

	//Associate PPDs to a PDE; an empty PDE name removes the association
	public MultiStatusResponse associateMacPpdToPde(Credential creds, AssociatePpdToPdeRequest associatePpdToPdeRequest)  throws OperationException{
		try {
			
			// Each name in this list is associated with the same PDE in the loop below.
			List <String> listPPDs = associatePpdToPdeRequest.getListPPDs();
			String pdeName = associatePpdToPdeRequest.getPdeName();
			// Used only as the label in the response and is not sent to the driver store.
			String pdeResource = pdeName;

			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);

			if (StringUtils.isEmpty(pdeName)) {
				//Need to disassociate
				pdeName=" ";
				pdeResource = "[None]";
				logger.debug("associateMacPpdToPde(): De-associating PDE from PPD...");
			}
			else {
	        	//Iterate through all drivers and check for existence of PDE
	        	Driver driverObj = new Driver(creds.getServerName(), REPO_DRIVER_STORE_MAC);
	            // Existence is checked against the mac repository of the server named in the
	            // credentials.
	            PrinterDriverInfo[] macDrivers = driverObj.list();
	            // A lambda can only capture an effectively final local, and pdeName is reassigned
	            // above.
	            String finalPdeName = pdeName;
	            // Requires a driver of type "dmg" whose name equals the requested PDE exactly,
	            // with case counting.
	            boolean bPdeExists = Arrays.stream(macDrivers).anyMatch(
	            		macDriver -> 
	            		macDriver.getDriverType().equals(TYPE_MAC_DRIVER_PACKAGE) && macDriver.getDriverName().equals(finalPdeName));
	            
	            if (!bPdeExists) {
	            	// A missing PDE aborts the whole request before any PPD is changed.
	            	throw new iPrintException(1030, "PDE does not exist");
	            }
			}			
        	
			// Built with a null DN, using the caller's server and credentials.
			DriverStoreResource driverStoreResource = new DriverStoreResource(null, creds.getServerName(), creds);
			
			MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
			multiStatusResponse.setOperation("associate-ppd-to-pde");
			multiStatusResponse.setResource("pde-name: " + pdeResource);
			
			// Each PPD succeeds or fails on its own; a failure is recorded and the rest still run.
			for (String ppdName : listPPDs) {
				try {					

					driverStoreResource.associatePPDToPDE(ResourceOSType.MAC, ppdName, pdeName);
					OperationResponse response = OperationResponseBuilder.success("associate-ppd-to-pde", "ppd-name: " + ppdName);
	        		multiStatusResponse.addResponse(response);
					
				} catch (Exception ex) {
					ErrorResponse errorResponse = ErrorResponseBuilder
							.create()
							.setOperation("associate-ppd-to-pde")
							.setResource("ppd-name: " + ppdName)
							.build(ex);
					multiStatusResponse.addResponse(errorResponse);						
				}
			}	
			
			return multiStatusResponse;			
		} catch (Exception ex) {
			// Reached for failures before the loop, such as a missing PDE or a failed repository
			// listing.
			logger.error("Exception: associateMacPpdToPde(): " + ex.getMessage());		
			ErrorResponse errorResponse = ErrorResponseBuilder
					.create()
					.setOperation("associate-ppd-to-pde")
					.setResource("pde-name: " + associatePpdToPdeRequest.getPdeName())
					.build(ex);
			
			throw new OperationException(errorResponse);
		}		
	}
	
	/**
	 * The destination's config must be fetched first, because it supplies the destination
	 * credentials and object secret. Rights on the destination DN are granted before copyDrivers
	 * and revoked in a finally block, so the revoke runs even if the copy throws. If the grant
	 * itself throws, neither the copy nor the revoke runs. Every failure becomes an
	 * OperationException labelled "source ==> destination".
	 */
	public OperationResponse copyDriverStoreRepo(Credential creds, CopyDSRepoRequest copyDSRepoRequest, String authorizationHeader) throws OperationException{
		
		try {
			
			//Get the target IDS server details.
			iObjectConfig destIDSConfig = getRemoteDSObjectConfig(authorizationHeader, copyDSRepoRequest.getDestDsDn(), copyDSRepoRequest.getDestIDSServer());
			
			// Sets the user agent on the IPP client config obtained from Misc before the resources
			// below are built.
			Misc.getIPPClientConfig().setUserAgent(Misc.iprintMgmtSvcUserAgent);
			
			// The source side uses the caller's credentials and server.
			DriverStoreResource sourceDriverStoreResource = new DriverStoreResource(copyDSRepoRequest.getSrcDsDn(), creds.getServerName(), creds);
			
			// Built from the remote config's username and password, with the destination server
			// given in both server positions.
			Credential destCreds = new Credential(copyDSRepoRequest.getDestIDSServer(), destIDSConfig.getUsername(), destIDSConfig.getPassword(), copyDSRepoRequest.getDestIDSServer());			
			DriverStoreResource destDriverStoreResource = new DriverStoreResource(copyDSRepoRequest.getDestDsDn(), copyDSRepoRequest.getDestIDSServer(), destCreds);
	        
	        String objectSecret = destIDSConfig.getObjectSecret();
	        // The object secret arrives as Base64 text and is decoded as UTF-8 to get the password
	        // for the rights calls.
	        String objectPassword = new String(Base64.decodeBase64(objectSecret), StandardCharsets.UTF_8);
	        // Grants manager rights on the destination DN to the destination user for the duration
	        // of the copy.
	        ldapRightsManagement.provisionManagerRights(LdapRightsManagement.ACLModifyType.Grant, copyDSRepoRequest.getDestDsDn(), destCreds.getUserName(), copyDSRepoRequest.getDestIDSServer(), copyDSRepoRequest.getDestDsDn(), objectPassword);
	        
			try {
				sourceDriverStoreResource.copyDrivers(destDriverStoreResource, copyDSRepoRequest.getIdsRepoNames());
			} finally {
				// Uses the same arguments as the grant above, so the same rights are revoked.
				ldapRightsManagement.provisionManagerRights(LdapRightsManagement.ACLModifyType.Revoke, copyDSRepoRequest.getDestDsDn(), destCreds.getUserName(), copyDSRepoRequest.getDestIDSServer(), copyDSRepoRequest.getDestDsDn(), objectPassword);
			}
			
			// The resource label joins the source and destination DNs with " ==> ".
			return OperationResponseBuilder.success("copy-driver-store-repo", copyDSRepoRequest.getSrcDsDn() + " ==> " + copyDSRepoRequest.getDestDsDn());
		} catch (Exception ex) {
			logger.error("Exception copying drivers from driver-store: " + ex.getMessage());
			ErrorResponse errorResponse = ErrorResponseBuilder
					.create()
					.setOperation("copy-driver-store-repo")
					.setResource(copyDSRepoRequest.getSrcDsDn() + " ==> " + copyDSRepoRequest.getDestDsDn())
					.build(ex);		
			
			throw new OperationException(errorResponse);
		}		

	}
	
	/**
	 * Unlike the copy, both credentials are stored in the CredentialStore, keyed by the source
	 * server and the destination server. Both resources use the source DN; only the server and
	 * credentials differ. Here the user agent is set before the remote config is fetched.
	 */
	public OperationResponse moveDriverStore(Credential creds, CopyDSRepoRequest copyDSRepoRequest, String authorizationHeader) throws OperationException{
		
		try {
			// Set before the remote config fetch, the reverse of the order in copyDriverStoreRepo.
			Misc.getIPPClientConfig().setUserAgent(Misc.iprintMgmtSvcUserAgent);
			
			//Get the target IDS server details.
			iObjectConfig destIDSConfig = getRemoteDSObjectConfig(authorizationHeader, copyDSRepoRequest.getDestDsDn(), copyDSRepoRequest.getDestIDSServer());
			
			Credential destCreds = new Credential(copyDSRepoRequest.getDestIDSServer(), destIDSConfig.getUsername(), destIDSConfig.getPassword(), copyDSRepoRequest.getDestIDSServer());			
			// Keyed by the server named in the caller's credentials.
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds.getServerName(), creds);
			// Keyed by the destination server, matching the server the destination resource is
			// built against.
			CredentialStore.CREDENTIALSTORE.storeCredentials(copyDSRepoRequest.getDestIDSServer(), destCreds);
			
			DriverStoreResource sourceDriverStoreResource = new DriverStoreResource(copyDSRepoRequest.getSrcDsDn(), creds.getServerName(), creds);
			// Uses the source DN on the destination server.
			DriverStoreResource destDriverStoreResource = new DriverStoreResource(copyDSRepoRequest.getSrcDsDn(), copyDSRepoRequest.getDestIDSServer(), destCreds);

			//Pass the destination driver store along with the request details to the move operation
			sourceDriverStoreResource.moveDriverStore(destDriverStoreResource, copyDSRepoRequest);
			
			// The label names the servers, whereas the copy's label names the DNs.
			return OperationResponseBuilder.success("move-driver-store-repo", creds.getServerName() + " ==> " + copyDSRepoRequest.getDestIDSServer());
		} catch (Exception ex) {
			logger.error("Exception moving driverstore: " + ex.getMessage());
			ErrorResponse errorResponse = ErrorResponseBuilder
					.create()
					.setOperation("move-driver-store-repo")
					.setResource(creds.getServerName() + " ==> " + copyDSRepoRequest.getDestIDSServer())
					.build(ex);		
			
			throw new OperationException(errorResponse);
		}		
	}
	
	/**
	 * Returns the driver store's object config, with the caller's username and password written
	 * over it. With a null DN it returns a fresh config that carries only those two credentials.
	 */
	public iObjectConfig getDSObjectConfig(Credential creds,String idsFqDn) throws OperationException
	{
		try {
			
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
			
			/**
			 * Fetching the driver store object configuration.
			 */
			iObjectConfig objectConfig = new iObjectConfig();
			if (idsFqDn != null) {
				// Looked up on the server named in the credentials.
				DriverStore driverStore = new DriverStore(idsFqDn, creds.getServerName());
				objectConfig = driverStore.getObjectConfig();
			}			
			// Set on both paths, so the returned config always carries the caller's credentials.
			objectConfig.setUsername(creds.getUserName());
			objectConfig.setPassword(creds.getPassword());
			
			return objectConfig;
			
		} catch (Exception ex) {
			ErrorResponse errorResponse = ErrorResponseBuilder
					.create()
					.setOperation("get-ids-config")
					.build(ex);		
			
			throw new OperationException(errorResponse);
		}
	}	
	
	/**
	 * Calls the destination server's config endpoint with a PUT whose body carries the destination
	 * DN, and forwards the caller's Authorization header unchanged. Every failure becomes an
	 * OperationException built from a message string.
	 */
	private iObjectConfig getRemoteDSObjectConfig(String authorizationHeader, String destDsDn, String destIDSServer) throws Exception {
		
		try {
			String idsURI = String.format(URI_IDS_GET_CONFIG, destIDSServer);
			RestClient restClient = RestClientHelper.getRestClient();
			IDSDetailsRequest idsDetailsRequest = new IDSDetailsRequest();
			idsDetailsRequest.setIdsFQDN(destDsDn);
			
			ResponseEntity<iObjectConfig> result = restClient.put()
			.uri(idsURI)
			.header("Authorization", authorizationHeader)
			.body(idsDetailsRequest)
			.accept(MediaType.APPLICATION_JSON)
			.retrieve()
			.toEntity(new ParameterizedTypeReference<iObjectConfig>() {});
			
            // The JSON response body is mapped straight to iObjectConfig.
            return result.getBody();
		}
        catch (HttpStatusCodeException ex) {
            // A 503 is reported with a fixed message naming the destination server.
            if (ex.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                throw new OperationException("Incompatible remote server: " + destIDSServer);
            } 
            
            logger.error("getRemoteDSObjectConfig(): HttpClientErrorException: " + ex.getStatusText());
            // For any other HTTP error status, the remote response body becomes the exception
            // message.
            throw new OperationException(ex.getResponseBodyAsString());                	
        } 
        catch (Exception ex) {
        	logger.error("getRemoteDSObjectConfig(): Exception: ", ex);
            // Covers failures with no HTTP status, such as a connection or mapping error.
            throw new OperationException(ex.getMessage());
		}

	}
	
	/*
	 * Returns the path segment following "/ids/" in the resource URL, or null if there is none.
	 */
	private String getRepoNameFromResourceURL(String resourceURL) {
	
		String startPattern = "/ids/";
		// Only the first "/ids/" in the URL is considered.
		int startIndex = resourceURL.indexOf(startPattern);
		
        if (startIndex != -1) {
            startIndex += startPattern.length(); // Move start after the pattern
            int endIndex = resourceURL.indexOf("/", startIndex);
            
            if (endIndex != -1) {
                return resourceURL.substring(startIndex, endIndex);
            } else {
                return null;
            }
        } else {
            return null;
        }
	}

	/**
	 * Lists all PSMs and takes the IDS FQDN from the first one whose LDAP attribute is non-empty.
	 * It then reads that IDS's IPP URI and returns the part between "//" and the next "/". Any
	 * exception is logged as a warning and yields an empty string, so callers never see the
	 * declared iPrintException from inside the try.
	 */
	public String getApplianceIdsRepoAddr(Credential creds) throws iPrintException {
		PrintManager psm = new PrintManager(null, creds.getServerName());
		String repoAddr = "";
		try {
			ArrayList<PrintManagerInfo> edirPSMArr = psm.listAllPsm();
			// Stays empty if there are no PSMs or none names an IDS, and the empty DN is still
			// passed to the attribute fetch below.
			String idsDN = "";
			if ( null != edirPSMArr ) {

				//get the attributes to be fetched for an PSM object.
				String[] attributesToFetch = {AttrId.PSM_IDS.getId()};

				for ( PrintManagerInfo psmInfo : edirPSMArr ) {
					PSMDetailsDto psmDetailsDto = null;
					try {
						psmDetailsDto = this.ldapService.fetchPSMAtrributes(creds, psmInfo.getName(), attributesToFetch);
					} catch (LDAPCertException | ObjectStoreException | NamingException e) {
						// Wraps the LDAP exceptions in an iPrintException, which the outer catch
						// turns into the empty result.
						throw new iPrintException(e);
					}
					if(StringUtils.isNotEmpty(psmDetailsDto.getDriverStoreFQDN())){
						idsDN = psmDetailsDto.getDriverStoreFQDN();
						// Stops at the first PSM that names an IDS.
						break;
					}
				}
			}
			String[] attributesToFetch = {
				AttrId.IDS_IPPURI.getId()
			};
			IdsDetails idsDetails= this.ldapService.fetchDriverStoreAttributes(creds, idsDN, attributesToFetch);
			int begIndex = idsDetails.getIppUri().indexOf('/') + 2; //start for '://ipaddr:port/printers'
			int endIndex = idsDetails.getIppUri().indexOf('/',begIndex);
			repoAddr = idsDetails.getIppUri().substring(begIndex, endIndex);
		} catch (Exception e) {
			logger.warn("DriverStoreService::getIdsRepoAddr(): Failed to get ids repo address");
		}
		return repoAddr;
	}

}
