package com.norberen.service.iprint.auth.common;

/**
 * Defines Constants for various error and status codes associated with users/queues etc.
 * 
 * @see com.norberen.service.iprint.auth.common.Status
 */
public class ErrorConstants {
	//Status messages
	public static int STATUS_SUCCESS 					= 0;
	public static int STATUS_ERROR 						= -1;
	
	//Error codes
	public static int ERROR_SUCCESS						= 0;
	/**
	 * These match Status.SUCCESS_CODE and Status.FAILURE_CODE (0 and -1), so codes from either
	 * class compare equal.
	 */
	public static int ERROR_UNKNOWN 					= -1;
	
	public static int ERROR_OBJECT_NOT_FOUND			= 8001;
}
