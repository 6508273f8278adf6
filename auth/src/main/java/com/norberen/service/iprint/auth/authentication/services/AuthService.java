package com.norberen.service.iprint.auth.authentication.services;

import com.norberen.service.iprint.auth.authentication.tokens.AuthToken;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

/**
 * Common contract for the token-based and basic authentication services; the factory picks one per
 * token type. Each check comes as two overloads: one takes the request plus an explicit user, and
 * the other derives the user from a token.
 */
public interface AuthService {

	public Object testEcho(HttpServletRequest request);

	/*
	 * Authenticate User and fetch details
	 * 
	 * return: object with user details
	 */
	public Object authenticateUser(HttpServletRequest request, AuthToken authToken) throws Exception;

	/*
	 * Check if user is allowed to connect to iPrint cloud service
	 */
	public Object checkUserAccess(HttpServletRequest request, String requestingUser) throws Exception;

	/*
	 * Check if user is allowed to connect to iPrint cloud service
	 */
	public Object checkUserAccess(AuthToken authToken) throws Exception;

	/*
	 * Check which printers the user is allowed to access
	 * 
	 * return: list of authorized printers
	 */
	public List<String> checkPrinterAccess(HttpServletRequest request, String requestingUser, List<String> printers) throws Exception;

	/*
	 * Check which printers the user is allowed to access
	 * 
	 * return: list of authorized printers
	 */
	public List<String> checkPrinterAccess(AuthToken authToken, List<String> printers) throws Exception;

}
