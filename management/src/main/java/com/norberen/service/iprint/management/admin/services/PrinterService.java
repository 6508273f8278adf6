/*
 * Exposes printer administration operations (create, list, inspect, delete, modify, rename, change
 * state, purge jobs, read status) by driving the iPrint printer and PSM library objects. Each
 * public method first stores the caller's credential in the shared credential store, then builds
 * library objects from the credential's server name, and maps the outcome into response objects.
 * Operations that change printers ask the printer store service to refresh, and listing reads its
 * cached printer list. Failures become either an OperationException carrying an ErrorResponse, or
 * a ResponseEntity holding an error body. Batch methods collect one response per printer in a
 * MultiStatusResponse, so one printer's failure does not stop the rest.
 */
package com.norberen.service.iprint.management.admin.services;

import com.norberen.service.iprint.common.util.Utils;
import com.norberen.service.iprint.management.admin.common.ErrorResponseBuilder;
import com.norberen.service.iprint.management.admin.common.PaginationHelper;
import com.norberen.service.iprint.management.admin.common.PredicateBuilder;
import com.norberen.service.iprint.management.admin.common.ValueConverter;
import com.norberen.service.iprint.management.admin.exception.OperationException;
import com.norberen.service.iprint.management.admin.ipp.IPrintPrinter;
import com.norberen.service.iprint.management.request.dto.AdvancedFilterRequest;
import com.norberen.service.iprint.management.request.dto.PrinterParameter;
import com.norberen.service.iprint.management.request.dto.PrinterRequest;
import com.norberen.service.iprint.management.request.dto.PrinterStateRequest;
import com.norberen.service.iprint.management.request.dto.RenamePrinterRequest;
import com.norberen.service.iprint.management.response.dto.DeleteResponse;
import com.norberen.service.iprint.management.response.dto.ErrorResponse;
import com.norberen.service.iprint.management.response.dto.MultiStatusResponse;
import com.norberen.service.iprint.management.response.dto.OperationResponse;
import com.norberen.service.iprint.management.response.dto.OperationResponseBuilder;
import com.norberen.service.iprint.management.response.dto.PrinterDetailsRespone;
import com.norberen.service.iprint.management.response.dto.PrinterInfo;
import com.norberen.service.iprint.management.response.dto.PrinterListResponse;
import com.norberen.service.iprint.management.response.dto.PrinterStatusResponse;
import com.norberen.service.iprint.management.response.dto.PrinterStatusResponseBuilder;
import com.norberen.service.iprint.management.response.dto.Response;
import com.norberen.service.iprint.management.response.dto.iPrintPrinter;
import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;
import com.novell.service.iPrint.iprntman.PSM;
import com.novell.service.iPrint.iprntman.Printer;
import com.novell.service.iPrint.iprntman.PrinterAgentInfoExt;
import com.novell.service.iPrint.shared.iPrintException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Printer Manager Service - A service for creating, modifying, deleting,
 * listing, fetching details of printers via IPP requests / iPrint library
 * dependency
 *
 */
@Service("printerService")
public class PrinterService {

	/**
	 * Per-instance logger named after the runtime class, so a subclass logs under its own name.
	 */
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Keys written into the gateway load string by formGatewayLoadString: HOSTADDRESS for an
	 * IP-format address, HOSTNAME for a DNS name, PRINTERNAME for the LPR queue name.
	 */
	private static String HOSTADDRESS = "HOSTADDRESS";
	private static String HOSTNAME = "HOSTNAME";
	private static String PRINTERNAME = "PRINTERNAME";
	/**
	 * A raw port equal to this value is left out of the gateway load string; any other port of
	 * four or more characters is appended to the host part.
	 */
	private static String DEFAULT_RAW_PORT_NUMBER = "9100";

	/**
	 * Instance builder used by getPrinterDetails, deletePrinter, getMultiPrinterStatus,
	 * renamePrinter and purgeAllJobs; if it returns null, those methods rethrow the original
	 * exception instead of answering with an error body.
	 */
	@Autowired
	private ErrorResponseBuilder errorResponseBuilder;

	/**
	 * Holds the printer list that listPrinters reads; create, delete, modify, rename and state
	 * changes call notifyStoreRefresh on it after a change succeeds.
	 */
	@Autowired
	private PrinterStoreService printerStoreService;

	/**
	 * @param creds
	 * @param printerParameter
	 * @return OperationResponse
	 * @throws OperationException
	 */
	public OperationResponse createPrinter(Credential creds, PrinterParameter printerParameter)
			throws OperationException {
		// Only the Physical printer type is accepted; any other type raises an iPrintException,
		// which the first catch turns into an OperationException for "create-Printer".
		logger.debug("PrinterService::createPrinter(): - invoked.");
		try {
			// Storing the credential comes before any library object is built from
			// creds.getServerName(), as in every public method here.
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
			if (!PrinterParameter.PrinterType.Physical.equals(printerParameter.getPrinterType())) {
				throw new iPrintException(42991620,
						"Unsupported create-printer type: " + printerParameter.getPrinterType());
			}
			// The new printer is addressed by its name and container on the credential's server.
			IPrintPrinter printer = new IPrintPrinter(printerParameter.getNewPrinterName(),
					printerParameter.getContainer(), creds.getServerName());
			// The create call always gets a newly formed gateway string, while the map built on
			// the next line carries a supplied gwLoadString if there is one, or else a formed
			// string when enough connection fields are set.
			String gatewayLoadString = formGatewayLoadString(printerParameter);
			HashMap<String, String> printerInputHashMap = buildPrinterParameterMap(printerParameter);
			printer.createPrinter(gatewayLoadString, printerParameter.getLocation(), printerParameter.getDescription(),
					printerInputHashMap);

			// The refresh runs before the follow-up modify, so it is requested even if that update
			// fails.
			printerStoreService.notifyStoreRefresh();

			// Changes to true only after both modify and updateLPRSettings return; any exception
			// from them is logged and only downgrades the result to partial.
			boolean modifyPrinterSuccess = false;
			try {
				printer.modify(printerInputHashMap);
				printer.updateLPRSettings(printerParameter.isLprFilterFlag(), printerParameter.getListLprIPRange());
				modifyPrinterSuccess = true;

			} catch (Exception ex) {
				logger.error("PrinterService::createPrinter(): Exception in updating the printer", ex);

			}
			// Distinguished name of the new printer, for example name P1 in container
			// ou=print,o=corp gives cn=P1,ou=print,o=corp.
			String createdResource = "cn=" + printerParameter.getNewPrinterName() + "," + printerParameter.getContainer();

			OperationResponse response;
			if (modifyPrinterSuccess) {
				response = OperationResponseBuilder.success("create-Printer", createdResource);
			} else {
				response = OperationResponseBuilder.partial("create-Printer", createdResource);
			}
			logger.debug("PrinterService::createPrinter(): - done.");
			return response;
		} catch (iPrintException ex) {
			ErrorResponse errorResponse = ErrorResponseBuilder.create().setOperation("create-Printer").build(ex);
			throw new OperationException(errorResponse);
		} catch (Exception ex) {
			logger.error("PrinterService::createPrinter(): - Exception in creating Printer: ", ex);
			ErrorResponse errorResponse = ErrorResponseBuilder.create().setOperation("create-Printer").build(ex);
			throw new OperationException(errorResponse);
		}
	}

	/**
	 * Returns every cached printer when no filter request is given; with a filter, checks the PSM,
	 * filters the cached list and returns one page of the matches.
	 */
	public PrinterListResponse listPrinters(Credential creds, AdvancedFilterRequest advancedFilterRequest) throws OperationException {
		logger.debug("PrinterService::listPrinters(): - invoked.");
		try {
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
			PrinterListResponse printerListResponse = new PrinterListResponse();
			printerListResponse.setStatus("success");
			printerListResponse.setOperation("list-Printer");

			// With no filter request there is no PSM validation and no pagination; the whole store
			// list is returned.
			if (advancedFilterRequest == null) {
				// List all Printers
				printerListResponse.setPrinterList(printerStoreService.getPrinters());
			} else {
				// The PSM FQDN must pass Utils.isFDN and be non-empty, otherwise the request fails
				// with "Invalid PSM FQDN".
				if (!Utils.isFDN(advancedFilterRequest.getPsmFQDN()) || advancedFilterRequest.getPsmFQDN().isEmpty()) {
					throw new iPrintException(1030, "Invalid PSM FQDN");
				}
				PSM psm = new PSM(advancedFilterRequest.getPsmFQDN(), creds.getServerName());
				// A PSM whose status is false stops the listing with an iPrintException before any
				// filtering.
				boolean psmStatus = psm.status();
				if (!psmStatus) {
					throw new iPrintException(12582912);
				}

				List<iPrintPrinter> printerList = printerStoreService.getPrinters();
				// Filters from the request are combined into one predicate; a printer is kept only
				// when the predicate accepts it.
				Predicate<iPrintPrinter> predicate = PredicateBuilder.create()
						.buildPrinterPredicate(advancedFilterRequest.getAdvancedFiltersInfo().getFilters());
				List<iPrintPrinter> filteredList = printerList.stream().filter(predicate)
						.collect(Collectors.toList());

				// Pagination runs after filtering, so page boundaries count only matching
				// printers.
				List<iPrintPrinter> paginatedList = PaginationHelper.paginate(filteredList, advancedFilterRequest);
				printerListResponse.setPrinterList(paginatedList);
			}

			logger.debug("PrinterService::listPrinters(): - done.");
			return printerListResponse;
		} catch (iPrintException ex) {
			ErrorResponse errorResponse = ErrorResponseBuilder.create().setOperation("list-Printer").build(ex);
			throw new OperationException(errorResponse);
		} catch (Exception ex) {
			logger.error("PrinterService::listPrinters(): - Exception in listing Printer: ", ex);
			ErrorResponse errorResponse = ErrorResponseBuilder.create().setOperation("list-Printer").build(ex);
			throw new OperationException(errorResponse);
		}
	}

	/**
	 * Reads a printer's agent information and wraps it in a PrinterInfo for a
	 * "get-Printer-details" response with OK status.
	 */
	public ResponseEntity<Object> getPrinterDetails(Credential creds, String printerName) throws Exception {

		logger.debug("PrinterService::getPrinterDetails(): - invoked.");

		try {
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);

			// A null container is passed, so the printer is looked up by name alone on the
			// credential's server.
			Printer printer = new Printer(printerName, null, creds.getServerName());
			PrinterAgentInfoExt paInfo = printer.getInfo();

			PrinterInfo printerInfo = new PrinterInfo(paInfo);

			PrinterDetailsRespone printerDetailsRespDto = new PrinterDetailsRespone();

			printerDetailsRespDto.setStatus("success");
			printerDetailsRespDto.setOperation("get-Printer-details");
			printerDetailsRespDto.setPrinterInfo(printerInfo);

			logger.debug("PrinterService::getPrinterDetails(): - done.");
			return new ResponseEntity<Object>(printerDetailsRespDto, HttpStatus.OK);
		} catch (Exception ex) {
			logger.error("PrinterService::getPrinterDetails(): - Exception in fetching Printer details: ", ex);
			// Any failure, including from storing credentials, goes through the instance builder;
			// its ErrorResponse sets the HTTP status, and a null result rethrows the caught
			// exception.
			ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "get-Printer-details", ex);
			if (null != errRespDto) {
				return new ResponseEntity<Object>(errRespDto, errRespDto.getHttpStatus());
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Deletes the named printer, requests a store refresh and reports the name as the deleted
	 * resource.
	 */
	public ResponseEntity<Object> deletePrinter(Credential creds, String printerName) throws Exception {

		logger.debug("PrinterService::deletePrinter(): - invoked.");

		try {
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);

			IPrintPrinter printer = new IPrintPrinter(printerName, null, creds.getServerName());
			printer.deletePrinter(printerName);
			// Refresh follows only a successful delete; if deletePrinter throws, the store is not
			// asked to refresh.
			printerStoreService.notifyStoreRefresh();

			DeleteResponse printerDeleteResponse = new DeleteResponse();
			printerDeleteResponse.setStatus("success");
			printerDeleteResponse.setOperation("delete-Printer");
			printerDeleteResponse.setDeletedResource(printerName);

			logger.debug("PrinterService::deletePrinter(): - done.");
			return new ResponseEntity<Object>(printerDeleteResponse, HttpStatus.OK);

		} catch (Exception ex) {
			logger.error("PrinterService::deletePrinter(): - Exception in deleting Printer: ", ex);
			ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "delete-Printer", ex);
			if (null != errRespDto) {
				return new ResponseEntity<Object>(errRespDto, errRespDto.getHttpStatus());
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Applies modifyPrinter to each entry of the request map, keyed by printer name, and gathers
	 * one result per printer.
	 */
	public MultiStatusResponse modifyPrinterMulti(Credential creds, PrinterRequest printerRequest) throws OperationException {
		try {
			MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
			multiStatusResponse.setOperation("modify-Printer");

			Map<String, PrinterParameter> mapPrinterParameters = printerRequest.getPrinterParameters();

			// Each printer is handled separately: an OperationException adds its carried
			// ErrorResponse, any other exception is turned into a "modify-Printer" error, and the
			// loop moves on to the next printer.
			mapPrinterParameters.forEach((printerName, parameter) -> {
				try {
					// modify printer
					OperationResponse response = modifyPrinter(creds, printerName, parameter);
					multiStatusResponse.addResponse(response);
				} catch (OperationException ex) {
					multiStatusResponse.addResponse(ex.getErrorResponse());
				} catch (Exception ex) {
					ErrorResponse errorResponse = ErrorResponseBuilder.create().setOperation("modify-Printer").build(ex);
					multiStatusResponse.addResponse(errorResponse);
				}

			});
			return multiStatusResponse;
		} catch (Exception ex) {
			ErrorResponse errorResponse = ErrorResponseBuilder.create().setOperation("modify-Printer").build(ex);
			throw new OperationException(errorResponse);
		}

	}

	/**
	 * Modifies one existing printer from its parameters; called directly and once per entry by
	 * modifyPrinterMulti.
	 */
	public OperationResponse modifyPrinter(Credential creds, String printerName, PrinterParameter printerParameter) throws OperationException {

		logger.debug("PrinterService::modifyPrinter(): - invoked.");

		try {
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);

			IPrintPrinter printer = new IPrintPrinter(printerName, null, creds.getServerName());
			HashMap<String, String> printerParameterMap = buildPrinterParameterMap(printerParameter);

			// An empty map means no attribute was supplied, so the modify call is skipped, yet LPR
			// settings are still applied and a refresh is still requested.
			if (!printerParameterMap.isEmpty()) {
				printer.modify(printerParameterMap);
			}

			// LPR filtering is updated on every modify, using the flag and IP range in the
			// parameters.
			printer.updateLPRSettings(printerParameter.isLprFilterFlag(), printerParameter.getListLprIPRange());
			printerStoreService.notifyStoreRefresh();

			OperationResponse modifyResponse = OperationResponseBuilder.success("modify-Printer", printerName);
			logger.debug("PrinterService::modifyPrinter(): - done.");

			return modifyResponse;

		} catch (Exception ex) {
			logger.error("PrinterService::modifyPrinter(): - Exception in modifying Printer: ", ex);
			ErrorResponse errorResponse = ErrorResponseBuilder.create().setOperation("modify-Printer").build(ex);
			throw new OperationException(errorResponse);

		}
	}

	/**
	 * Turns the optional fields of the parameters into attribute name and value pairs; a null
	 * field adds no key, so modify changes only what the caller supplied.
	 */
	private HashMap<String, String> buildPrinterParameterMap(PrinterParameter printerParameter) throws Exception {
		try {
			HashMap<String, String> printerInputHashMap = new HashMap<String, String>();
			ValueConverter mapper = new ValueConverter();

			// generate gateway load string if not set.
			String gatewayLoadString = printerParameter.getGwLoadString();
			// A gateway string is formed only when none is given and host address, network
			// identifier and either an LPR printer name or a raw port are all present; otherwise
			// the key may be left out.
			if (StringUtils.isEmpty(gatewayLoadString) && null != printerParameter.getPrinterHostAddress()
					&& null != printerParameter.getNetworkIdentifier()
					&& (null != printerParameter.getLprPrinterName() || null != printerParameter.getRawPortNumber())) {
				gatewayLoadString = formGatewayLoadString(printerParameter);
			}
			// An empty or null result adds no gateway-load-string entry.
			if (StringUtils.isNotEmpty(gatewayLoadString)) {
				printerInputHashMap.put("gateway-load-string", gatewayLoadString);
			}

			// set banner page info
			if (null != printerParameter.getBanner()) {
				printerInputHashMap.put("banner", printerParameter.getBanner());
			}
			if (null != printerParameter.getLocation()) {
				printerInputHashMap.put("location", printerParameter.getLocation());
			}
			if (null != printerParameter.getDescription()) {
				printerInputHashMap.put("description", printerParameter.getDescription());
			}

			// Boolean flags are written through convertToYesNo; the key is added only when the
			// flag is set, so a null flag leaves that attribute untouched.
			if (null != printerParameter.getDirectEnabled()) {
				printerInputHashMap.put("direct-print-enabled",
						mapper.convertToYesNo(printerParameter.getDirectEnabled()));
			}
			if (null != printerParameter.getAuditEnabled()) {
				printerInputHashMap.put("audit-enabled",
						mapper.convertToYesNo(printerParameter.getAuditEnabled()));
			}

			if (null != printerParameter.getSecureEnabled()) {
				printerInputHashMap.put("ssl-required",
						mapper.convertToYesNo(printerParameter.getSecureEnabled()));
			}

			if (null != printerParameter.getAutoDriverUpdateEnabled()) {
				printerInputHashMap.put("auto-driver-update",
						mapper.convertToYesNo(printerParameter.getAutoDriverUpdateEnabled()));
			}
			if (null != printerParameter.getLprInputEnabled()) {
				printerInputHashMap.put("lpr-input-enabled",
						mapper.convertToYesNo(printerParameter.getLprInputEnabled()));
			}

			if (null != printerParameter.getUserHoldEnabled()) {
				// User hold is not a yes or no value: true becomes "indefinite" and false becomes
				// "no-hold".
				String value = printerParameter.getUserHoldEnabled() ? "indefinite" : "no-hold";
				printerInputHashMap.put("user-hold-enabled", value);
			}

			if (null != printerParameter.getOperatorHoldEnabled()) {
				printerInputHashMap.put("operator-hold-enabled",
						mapper.convertToYesNo(printerParameter.getOperatorHoldEnabled()));
			}

			if (null != printerParameter.getDrivers()) {
				// Each driver entry becomes a key built from its platform, for example platform
				// win64 gives the key driver-win64.
				printerParameter.getDrivers()
						.forEach((platform, driver) -> printerInputHashMap.put("driver-" + platform, driver));
			}

			if (null != printerParameter.getDriverProfiles()) {
				// Driver profiles follow the same pattern with a profile- prefix, so drivers and
				// profiles for one platform do not clash.
				printerParameter.getDriverProfiles().forEach(
						(platform, profile) -> printerInputHashMap.put("profile-" + platform, profile));
			}

			return printerInputHashMap;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Reads one printer's numeric state and returns it in a success response with OK status.
	 */
	public ResponseEntity<Object> getPrinterStatus(Credential creds, String printerName) throws Exception {
		try {
			logger.debug("PrinterService::getPrinterStatus() - invoked ");
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);

			Printer printer = new Printer(printerName, null, creds.getServerName());
			int printerState = printer.status();
			PrinterStatusResponse printerStatusResponse = PrinterStatusResponseBuilder.success("get-printer-status",
					printerName, printerState);

			logger.debug("PrinterService::getPrinterStatus() - done.");
			return new ResponseEntity<Object>(printerStatusResponse, HttpStatus.OK);

		} catch (Exception ex) {
			// Errors are built with the printer name as resource and are returned in the body with
			// OK status; this method never rethrows.
			logger.error("PrinterService::getMultiPrinterStatus() - Exception in Printer status :", ex);
			ErrorResponse errRespdto = ErrorResponseBuilder.create().setOperation("get-printer-status").setResource(printerName).build(ex);
			return new ResponseEntity<Object>(errRespdto, HttpStatus.OK);
		}
	}

	/**
	 * Reads the state of each listed printer and returns the collected results with HTTP 207
	 * Multi-Status.
	 */
	public ResponseEntity<Object> getMultiPrinterStatus(Credential creds, List<String> printerList) throws Exception {
		try {
			logger.debug("PrinterService::getMultiPrinterStatus() - invoked.");
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
			MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
			multiStatusResponse.setOperation("get-printer-status");
			// A failure for one printer is logged and recorded as an error for that printer; later
			// printers are still queried.
			printerList.forEach(printerName -> {
				try {
					logger.info("entering status method of printer : " + printerName);
					Printer printer = new Printer(printerName, null, creds.getServerName());
					int printerStatus = printer.status();
					PrinterStatusResponse printerStatusResponse = PrinterStatusResponseBuilder.success(
							"get-printer-status", printerName, printerStatus);
					multiStatusResponse.addResponse(printerStatusResponse);
				} catch (Exception e) {
					logger.error("Exception in fetching status of a printer : " + printerName);
					ErrorResponse errorResponse = ErrorResponseBuilder.create()
							.setOperation("get-printer-status").setResource(printerName).build(e);
					multiStatusResponse.addResponse(errorResponse);

				}

			});
			logger.debug("PrinterService::getMultiPrinterStatus() - done.");
			return new ResponseEntity<Object>(multiStatusResponse, HttpStatus.MULTI_STATUS);

		} catch (Exception ex) {
			logger.error("PrinterService::getMultiPrinterStatus() - Exception in Printer status :", ex);
			// Reached for failures outside the per-printer loop, such as storing credentials or a
			// null list.
			ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "get-printer-status", ex);
			if (null != errRespDto) {
				return new ResponseEntity<Object>(errRespDto, errRespDto.getHttpStatus());
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Renames the printer given by printerName to the new name in the request.
	 */
	public ResponseEntity<Object> renamePrinter(Credential creds, RenamePrinterRequest renamePrinterRequest,
			String printerName) throws Exception {
		try {
			logger.debug("PrinterService::renamePrinter() - invoked.");
			CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
			IPrintPrinter printer = new IPrintPrinter(printerName, null, creds.getServerName());
			boolean rename = printer.rename(renamePrinterRequest.getNewPrinterName());
			// A false result from rename is raised as an iPrintException so that it takes the same
			// error path as a thrown failure; the refresh happens only on success.
			if (!rename) {
				throw new iPrintException(1030);
			} else {
				printerStoreService.notifyStoreRefresh();
				Response printerResponse = new Response();
				printerResponse.setStatus("success");
				printerResponse.setOperation("rename-printer");
				logger.debug("PrinterService::renamePrinter() - done.");
				return new ResponseEntity<Object>(printerResponse, HttpStatus.OK);
			}
		} catch (Exception ex) {
			logger.error("PrinterService::renamePrinter() - Exception in rename Printer :", ex);
			ErrorResponse errRespDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "rename-printer", ex);
			if (null != errRespDto) {
				return new ResponseEntity<Object>(errRespDto, errRespDto.getHttpStatus());
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Applies one state action to each listed printer and returns one result per printer; the
	 * action string also names the response operation.
	 */
	public MultiStatusResponse changePrinterStatus(Credential cred, PrinterStateRequest printerStateRequest) throws OperationException {
		logger.debug("PrinterService::changePrinterStatus(): - invoked");

		try {
			CredentialStore.CREDENTIALSTORE.storeCredentials(cred);
			logger.debug("PrinterService::changePrinterState(): - Performing Printer state:"
					+ printerStateRequest.getAction());
			MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
			multiStatusResponse.setOperation(printerStateRequest.getAction());				
			// The action is checked inside the loop, so with an empty printer list even an unknown
			// action returns an empty success collection.
			printerStateRequest.getPrinterList().forEach(printerName -> {	
				try {
				Printer printer = new Printer(printerName, null, cred.getServerName());

					// Each supported action string maps to exactly one printer call; any other
					// string raises IllegalArgumentException.
					switch (printerStateRequest.getAction()) {
					case "start-printer":
						printer.start();
						break;
					case "stop-printer":
						printer.stop();
						break;
					case "pause-printer-input":
						printer.pauseInput();
						break;
					case "resume-printer-input":
						printer.resumeInput();
						break;
					case "pause-printer-output":
						printer.pauseOutput();
						break;
					case "resume-printer-output":
						printer.resumeOutput();
						break;
					default:
						throw new IllegalArgumentException("Invalid action type: " + printerStateRequest.getAction());
					}
					
					OperationResponse response = OperationResponseBuilder.success(printerStateRequest.getAction(), printerName);
					multiStatusResponse.addResponse(response);

					// A refresh is requested after each printer whose action succeeds, not once
					// per request.
					printerStoreService.notifyStoreRefresh();
				} catch (IllegalArgumentException ex) {
					throw ex;
				} catch (Exception ex) {					
					ErrorResponse response = ErrorResponseBuilder.create().setOperation(printerStateRequest.getAction()).setResource(printerName).build(ex);
					multiStatusResponse.addResponse(response);				
				}
			});
            logger.debug("PrinterService::changeDriverStoreState(): - Notify printer store update");	
			logger.debug("PrinterService::changeDriverStoreState(): - done.");					
			return multiStatusResponse;
		} catch (Exception ex) {
			ErrorResponse errorResponse = ErrorResponseBuilder.create().setOperation(printerStateRequest.getAction())
					.build(ex);
			throw new OperationException(errorResponse);
		}
	}
		
	/**
	 * Purges all jobs on each listed printer and returns the per-printer results with HTTP 207
	 * Multi-Status.
	 */
	public ResponseEntity<Object> purgeAllJobs(Credential cred, PrinterStateRequest printerStateRequest)
			throws Exception {
		logger.debug("PrinterService::purgeAllJobs(): - invoked.");
		try {
			CredentialStore.CREDENTIALSTORE.storeCredentials(cred);
			// No operation is set on this collection, and no store refresh is requested after
			// purging.
			MultiStatusResponse multiStatusResponse = new MultiStatusResponse();
			printerStateRequest.getPrinterList().forEach(printerName -> {
				try {
					Printer p = new Printer(printerName, null, cred.getServerName());
					p.purgeAllJobs();
					OperationResponse response = OperationResponseBuilder.success("printer-purge-all-jobs", printerName);
					multiStatusResponse.addResponse(response); 
				} catch (Exception e) {
					// The third placeholder argument is the exception, which SLF4J logs with its
					// stack trace rather than formatting it into the message.
					logger.error("PrinterService::purgeAllJobs(): Exception occurred for printer {} while performing {}.", printerName, "printer-purge-all-jobs", e);		
					ErrorResponse response = ErrorResponseBuilder.create().setOperation("printer-purge-all-jobs").setResource(printerName).build(e);
					multiStatusResponse.addResponse(response);
				}
			});
			logger.debug("PrinterService::purgeAllJobs(): - done.");
			return new ResponseEntity<Object>(multiStatusResponse, HttpStatus.MULTI_STATUS);
		} catch (Exception ex) {
			logger.debug("PrinterService::purgeAllJobs(): - Exception occurred in purging printer jobs ", ex);
			// Failures before the loop, such as storing credentials, go through the instance
			// builder; a null result rethrows the original exception.
			ErrorResponse errResDto = errorResponseBuilder.buildErrorResponse(ErrorResponseBuilder.AppID.UMC, "printer-purge-all-jobs", ex);
			if (null != errResDto) {
				return new ResponseEntity<Object>(errResDto, errResDto.getHttpStatus());
			} else {
				throw ex;
			}
		}
	}
	
	/**
	 * private helper to form gateway load string if not provided. returns the
	 * gateway load string (but does not set it).
	 *
	 * @param printerParameter
	 * @return String
	 */
	private String formGatewayLoadString(PrinterParameter printerParameter) {
		logger.debug("PrinterService::formGatewayLoadString(): - invoked.");
		// An address that is neither IP format nor a valid DNS name leaves the host part empty,
		// and the result then has no HOSTADDRESS or HOSTNAME entry.
		String printerAddress = printerParameter.getPrinterHostAddress();
		String hostString = "";
		if (Utils.isIPAddressFormat(printerAddress)) {
			hostString = HOSTADDRESS + "=" + printerAddress;
		} else if (Utils.isValidDNS(printerAddress)) {
			hostString = HOSTNAME + "=" + printerAddress;
		}

		String passThru = "";
		// A null network identifier makes this call throw NullPointerException.
		if (printerParameter.getNetworkIdentifier().equals(PrinterParameter.NetworkIdentifier.LPR)) {
			// For LPR, a non-empty queue name adds a PRINTERNAME entry after a leading space, for
			// example printer q1 gives " PRINTERNAME=q1".
			if (null != printerParameter.getLprPrinterName() && printerParameter.getLprPrinterName().length() > 0) {
				passThru = " " + PRINTERNAME + "=" + printerParameter.getLprPrinterName();
			}
		} else {
			if (null != printerParameter.getRawPortNumber() && printerParameter.getRawPortNumber().length() >= 4
					&& !printerParameter.getRawPortNumber().equals(DEFAULT_RAW_PORT_NUMBER)) {
				hostString = hostString.concat(":" + printerParameter.getRawPortNumber());
			}
		}

		String gatewayLoadString = "iprintgw PORT=" + printerParameter.getNetworkIdentifier() + " " + hostString
				+ passThru;
		logger.info("PrinterService::formGatewayLoadString(): - gateway-load-string: " + gatewayLoadString);

		logger.debug("PrinterService::formGatewayLoadString(): - done.");
		return gatewayLoadString;
	}

}
