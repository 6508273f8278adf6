/*
 * Turns exceptions or explicit error codes into failure ErrorResponse objects that carry an
 * operation name, a numeric code, a message, an error ID and an HTTP status. The exception path
 * classifies the exception and picks a code and a status. It then hands off to the code-based
 * overload, which fills a fresh response and asks the mapper for the given application for the
 * error ID. Callers either pass the app ID and operation to buildErrorResponse directly, or set
 * them with the fluent setters and call build, which reads the instance fields instead. An
 * instance from create() or the constructor starts with app ID UMC, operation "unknown" and no
 * resource.
 */
package com.norberen.service.iprint.management.admin.common;

import com.norberen.service.iprint.management.response.dto.ErrorObj;
import com.norberen.service.iprint.management.response.dto.ErrorResponse;
import com.novell.service.iPrint.infrastructure.objectStore.LDAPCertException;
import com.novell.service.iPrint.shared.iPrintException;

import java.net.ConnectException;

import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpServerErrorException;

@Component("errorResponseBuilder")
public class ErrorResponseBuilder {

	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Only the two build methods read these three fields; both buildErrorResponse overloads take
	 * their app ID and operation as arguments instead.
	 */
	private AppID appId = AppID.UMC;
	
	private String operation = "unknown";
	
	private Object resource;

	/**
	 * Only UMC has an error mapper; for the other values the error ID is the code written in
	 * decimal.
	 */
	public enum AppID {
		APP_UNKNOWN,
		IPRINT_MGMT_CLIENT,
		UMC
	}
	
	/**
	 * Each builder holds its own mapper object, though the table behind it is static and shared.
	 */
	private ErrorMapper umcErrorMapper = new UMCErrorMapper();
	
	public ErrorResponseBuilder() {
		
	}
	
	/**
	 * Checks run in order and the first match wins: LDAPCertException, then iPrintException by
	 * library error, then the type of the direct cause only. A deeper cause is examined only in
	 * one iPrintException branch below. ex must be non-null, and its message, which may be null,
	 * becomes the description.
	 */
	public ErrorResponse buildErrorResponse(AppID appId, String operationNm, Exception ex) {
		ErrorResponse errRespDto = null;
		int errorCode = 0;
		HttpStatus httpStatus = null;
		String errorMessage = ex.getMessage();
		if (ex instanceof LDAPCertException) {
			logger.error("LDAPCertException in " + operationNm + ": ", ex);
			errorCode = 42991616;
			httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
		}
		else if (ex instanceof iPrintException) {
			logger.error("iPrintException in " + operationNm + ": ", ex);
			// Library errors 10485777, 1030, 33554435, 12582914, 65546 and 12582912 are passed
			// through as the code with status 400, and 1088 with status 409. Any other library
			// error falls through to 14680067 with status 500.
			if (((iPrintException) ex).getLibError() == 10485777) {
				errorCode = 10485777;
				httpStatus = HttpStatus.BAD_REQUEST;
			}
			else if (((iPrintException) ex).getLibError() == 1030) {
				errorCode = 1030;
				httpStatus = HttpStatus.BAD_REQUEST;
			}
			else if (((iPrintException) ex).getLibError() == 33554435) {
				errorCode = 33554435;
				httpStatus = HttpStatus.BAD_REQUEST;
			}
			else if (((iPrintException) ex).getLibError() == 1088) {
				errorCode = 1088;
				httpStatus = HttpStatus.CONFLICT;
			} else if (null != ex.getCause() && null != ex.getCause().getCause() && ex.getCause().getCause() instanceof ConnectException) {
				errorCode = 10485779;
				httpStatus = HttpStatus.BAD_REQUEST;
			}
			else if (((iPrintException) ex).getLibError() == 12582914) {
				errorCode = 12582914;
				httpStatus = HttpStatus.BAD_REQUEST;
			} 
			else if (((iPrintException) ex).getLibError() == 65546) {
				errorCode = 65546;
				httpStatus = HttpStatus.BAD_REQUEST;
			} 
			else if (((iPrintException) ex).getLibError() == 12582912) {
				errorCode = 12582912;
				httpStatus = HttpStatus.BAD_REQUEST;
			}
			else {
				logger.error("Exception in " + operationNm + ": ", ex);
				errorCode = 14680067;
				httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
			}
		}
		else if (ex.getCause() instanceof HttpServerErrorException) {
			logger.error("Http server error "+ operationNm +": ", ex);
			httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
		}
		else if (ex.getCause() instanceof NameAlreadyBoundException) {
			logger.error("NameAlreadyBoundException in " + operationNm + ": ", ex);
			errorCode = 10485777;
			httpStatus = HttpStatus.BAD_REQUEST;
		}
		else if (ex.getCause() instanceof InvalidNameException) {
			logger.error("InvalidNameException in " + operationNm + ": ", ex);
			errorCode = 42991620;
			httpStatus = HttpStatus.BAD_REQUEST;
		}
		else if (ex.getCause() instanceof NameNotFoundException) {
			logger.error("NameNotFoundException in " + operationNm + ": ", ex);
			errorCode = 1030;
			httpStatus = HttpStatus.BAD_REQUEST;
		}
		else if (ex.getCause() instanceof CommunicationException) {
			logger.error("CommunicationException in " + operationNm + ": ", ex);
			errorCode = 10485779;
			httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
		}
		else if (ex.getCause() instanceof ConnectException) {
			logger.error("ConnectException in " + operationNm + ": ", ex);
			errorCode = 10485779;
			httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
		}
		else {
			logger.error("Exception in " + operationNm + ": ", ex);
			errorCode = 14680067;
			httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
		}
		
		// Every branch except the HttpServerErrorException one sets a nonzero code and a status,
		// so that branch is the only case that returns null.
		if (errorCode != 0 && null != httpStatus) {
			errRespDto = buildErrorResponse(appId, operationNm, errorCode, errorMessage);
			errRespDto.setHttpStatus(httpStatus);
		}
		
		return errRespDto;
	}
	
	/**
	 * The error ID comes from the app's mapper when there is one, and is otherwise the code as a
	 * decimal string; for example, 1030 gives "1030" for IPRINT_MGMT_CLIENT. Under UMC, a code
	 * absent from the table, such as 14680067, yields a null error ID. No HTTP status is set here.
	 */
	public ErrorResponse buildErrorResponse(AppID appId, String operationNm, int errorCode, String errorMessage) {
		ErrorResponse errRespDto = createErrorRespDto();
		errRespDto.setOperation(operationNm);
		
		ErrorObj error = errRespDto.getError();
		error.setErrorCode(String.valueOf(errorCode));
		error.setDescription(errorMessage);
		
		String errorID = null;
		ErrorMapper errorMapper = getErrorMapper(appId);
		if (errorMapper != null) {
			errorID = errorMapper.getErrorId(errorCode);
		}
		else {
			errorID = String.valueOf(errorCode);
		}
		error.setErrorID(errorID);
		
		return errRespDto;
	}
	
	private ErrorMapper getErrorMapper(AppID appId) {
		if (appId == AppID.UMC) {
			return umcErrorMapper;
		}
		
		return null;
			
	}
	
	/**
	 * Every response starts with status "failure" and an empty ErrorObj for the caller to fill in.
	 */
	private ErrorResponse createErrorRespDto() {
		ErrorObj errorObj = new ErrorObj();
		ErrorResponse errRespDto = new ErrorResponse();
		errRespDto.setStatus("failure");
		errRespDto.setError(errorObj);
		return errRespDto;
	}
	
	public static ErrorResponseBuilder create() {
		return new ErrorResponseBuilder();
	}
	
	/**
	 * Each setter returns this for chaining, and its value stays on the instance for every later
	 * build call.
	 */
	public ErrorResponseBuilder setAppId(AppID appId) {
		this.appId = appId;
		return this;
	}
	
	public ErrorResponseBuilder setOperation(String operation) {
		this.operation = operation;
		return this;
	}
	
	public ErrorResponseBuilder setResource(Object resource) {
		this.resource = resource;
		return this;
	}
	
	/**
	 * Uses the values given to the setters, or the defaults when none were set. An exception that
	 * maps to no response (one caused by an HTTP server error) is built as code 14680067 with
	 * status 500.
	 */
	public ErrorResponse build(Exception ex) {
		ErrorResponse errorResponse = buildErrorResponse(appId, operation, ex);
		if (errorResponse == null) {
			errorResponse = buildErrorResponse(appId, operation, 14680067, ex.getMessage()).setHttpStatus(HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return errorResponse.setResource(resource);
	}
	
	/**
	 * Uses the stored app ID, operation and resource; unlike build(Exception), it sets no HTTP
	 * status.
	 */
	public ErrorResponse build(int errorCode, String errorMessage) {
		return buildErrorResponse(appId, operation, errorCode, errorMessage).setResource(resource);
	}
}
