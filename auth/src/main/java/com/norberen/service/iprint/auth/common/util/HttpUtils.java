/*
 * Pulls credentials out of an HTTP Authorization header, either the token after a chosen scheme
 * word or a Basic user name and password. The header is split on white space. The first word is
 * compared to the scheme without regard to case, and the second word is taken as the value. A
 * missing header or one with another scheme gives null, while a Basic header whose credentials
 * cannot be parsed raises AuthenticationException.
 */
package com.norberen.service.iprint.auth.common.util;

import com.norberen.service.iprint.auth.common.exceptions.AuthenticationException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {
	private static final Logger logger = LoggerFactory.getLogger(HttpUtils.class);
	private static final String BEARER_TOKEN_TYPE = "Bearer";
	
	public static String getAuthBearerToken(final HttpServletRequest request) {
		return getAuthHeaderToken(request, BEARER_TOKEN_TYPE);
	}

	public static String getAuthHeaderToken(final HttpServletRequest request, final String tokenType) {
		String authorizationHeader = request.getHeader("Authorization");
		if (authorizationHeader != null && !authorizationHeader.isEmpty()) {
			try {
				// StringTokenizer splits on spaces, tabs and line breaks, so "bearer  abc123"
				// still yields "bearer" then "abc123"; any words after the second are ignored.
				StringTokenizer st = new StringTokenizer(authorizationHeader);
				if (st.hasMoreTokens()) {
					String authType = st.nextToken();
					if (authType.equalsIgnoreCase(tokenType)) {
						// A header of just "Bearer" makes this nextToken throw
						// NoSuchElementException, which is logged below, and the method then
						// returns null.
						return st.nextToken();
					}
				}
			} catch(Exception ex) {
				logger.warn("Exception: ", ex);
			}
		}
		// Every path that finds no token ends here, including a wrong scheme, an empty header and
		// a caught exception.
		logger.warn("Request doesn't contain Auth token type: " + tokenType);
		return null;
	}

	public static HashMap<String, String> getBasicAuthCredentials(final HttpServletRequest request)
			throws AuthenticationException {
		String authorizationHeader = request.getHeader("Authorization");
		return getBasicAuthCredentials(authorizationHeader);
	}

	/**
	 * Function implementation of getBasicAuthCredentials
	 * @param authHeaderToken the value of the Authorization header
	 * @return A hashmap containing user & password
	 * @throws AuthenticationException thrown incase of issues
	 */
	public static HashMap<String, String> getBasicAuthCredentials(final String authHeaderToken)
			throws AuthenticationException {
		HashMap<String, String> credentialMap = new HashMap<String, String>();

		if (authHeaderToken != null && !authHeaderToken.isEmpty()) {
			try {
				StringTokenizer st = new StringTokenizer(authHeaderToken);
				// A header of white space only has no tokens and gives null, not an exception.
				if (!st.hasMoreTokens()) {
					return null;
				}
				String authType = st.nextToken();
				if (!authType.equalsIgnoreCase("BASIC")) {
					return null;
				}
				// A "Basic" header with no second word throws here and so ends as
				// AuthenticationException.
				String credentials = st.nextToken();
				String decodedCredentials = new String(Base64.decodeBase64(credentials), "UTF8");
				// The split is at the first colon, so "alice:pa:ss" gives user "alice" and
				// password "pa:ss".
				int colonIndex = decodedCredentials.indexOf(":");
				if (colonIndex == -1) {
					throw new IllegalArgumentException("Unable to parse token. Insufficient information.");
				}
				String user = decodedCredentials.substring(0, colonIndex).trim();
				String pass = decodedCredentials.substring(colonIndex + 1).trim();
				// Both parts are trimmed first, so " :x" is rejected for its empty user.
				if (user.equals("") || pass.equals("")) {
					throw new IllegalArgumentException("Error parsing the auth token");
				}
				// Callers read the map by these exact keys, "userName" and "passWord".
				credentialMap.put("userName", user);
				credentialMap.put("passWord", pass);
				return credentialMap;
			} catch(Exception ex) {
				logger.warn("Authentication request URL doesn't contain User information.", ex);
				throw new AuthenticationException("Invalid Credential");
			}
		}
		return null;
	}
}
