package com.norberen.service.iprint.auth.common;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents the status and possible status codes of various operations/tasks.
 * 
 * The values of error code and description are assigned based on the operation result.
 * This helps the caller to determine/inspect operation failure/success and accordingly take action
 * 
 */
public class Status {
	//Status messages
	public static final int SUCCESS_CODE	= 0;
	public static final String SUCCESS_MSG 	= "Operation Successful";
	
	public static final int FAILURE_CODE 	= -1;
	public static final String FAILURE_MSG 	= "Operation Failed";
	
	private int 	errorCode = SUCCESS_CODE;
	/**
	 * With these defaults, new Status() reports success.
	 */
	private String 	errorDesc = SUCCESS_MSG;

	/**
	 * Constructs a new status instance initialised with success code
	 */
	public Status() {}

	/**
	 * Constructs a new status instance initialised with provided status details
	 * 
	 * @param errorCode 	holds an integer specifying error/operation status codes 
	 * @param errorDesc		holds a brief textual description of the operation status
	 */
	public Status(int errorCode, String errorDesc) {
		this();
		
		this.errorCode = errorCode;
		// No check is made here, so errorDesc may be null.
		this.errorDesc = errorDesc;
	}
	
	/**
	 * This convenience factory method returns a status instance initialised with success status code and description
	 * @param addlMsg	optional additional message appended to the description
	 * @return a new instance of Status initialised with success code and description
	 */
	public static Status SuccessStatus(String addlMsg) {
		String message = SUCCESS_MSG;
		// isEmpty treats null and "" alike, so both give the plain SUCCESS_MSG. For example,
		// "saved" gives "Operation Successful   [saved]", with three spaces.
		if (!StringUtils.isEmpty(addlMsg)) {
			message += "   [" + addlMsg + "]";
		}
		return new Status(SUCCESS_CODE, message);
	}
	
	/**
	 * This convenience factory method returns a status instance initialised with success status code and description
	 * @return a new instance of Status initialised with success code and description
	 */
	public static Status SuccessStatus() {
		return Status.SuccessStatus(null);
	}
	
	/**
	 * Get the error (OR status) code 
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Set the error code
	 * @param errorCode
	 */
	public void setErrorCode(int errorCode) {
		// The code and the description are set independently, and nothing keeps them consistent.
		this.errorCode = errorCode;
	}

	/**
	 * Returns the error description
	 * @return	gives the error description 
	 */
	public String getErrorDesc() {
		return errorDesc;
	}

	/**
	 * @param errorDesc
	 * Sets the error description 
	 */
	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}
}
