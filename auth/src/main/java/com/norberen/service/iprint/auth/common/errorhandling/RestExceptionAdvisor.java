/*
 * Turns any exception escaping a REST controller into an HTTP 500 response whose body names the
 * class and message, e.g. "Exception [java.lang.IllegalStateException]: bad state".
 */
package com.norberen.service.iprint.auth.common.errorhandling;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class RestExceptionAdvisor {

	@ExceptionHandler(Exception.class)
	@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
	public String processRuntimeException(Exception ex) {
		return "Exception [" + ex.getClass().getCanonicalName() + "]: " + ex.getMessage();
	}

}
