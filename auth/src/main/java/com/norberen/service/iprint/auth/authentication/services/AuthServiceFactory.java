/*
 * Turns a request's Authorization header into a token object and picks the service that should
 * handle a token. getAuthToken reads the scheme word and the word after it. "Bearer" gives an
 * OAuth token holding just the token text, and "Basic" gives a Basic token holding the whole
 * header. Each token also gets the matching service bean, and getAuthorizationService maps a token
 * back to that same service by its class.
 */
package com.norberen.service.iprint.auth.authentication.services;

import com.norberen.service.iprint.auth.authentication.services.impl.BasicUserAuthService;
import com.norberen.service.iprint.auth.authentication.services.impl.OAuthUserAuthService;
import com.norberen.service.iprint.auth.authentication.tokens.AuthToken;
import com.norberen.service.iprint.auth.authentication.tokens.BasicAuthToken;
import com.norberen.service.iprint.auth.authentication.tokens.OAuthAuthToken;
import com.norberen.service.iprint.auth.common.exceptions.AuthenticationException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("authServiceFactory")
public class AuthServiceFactory {

	protected static Logger logger = LoggerFactory.getLogger(AuthServiceFactory.class);

	private static final String BEARER_TOKEN_TYPE = "Bearer";
	private static final String BASIC_TOKEN_TYPE = "Basic";

	@Autowired
	OAuthUserAuthService oauthUserAuthService;

	@Autowired
	BasicUserAuthService basicUserAuthService;

	public AuthToken getAuthToken(HttpServletRequest request)
			throws AuthenticationException {
		// A missing header, a header with a single word, or an unknown scheme all end at the
		// exception below.
		String authorizationHeader = request.getHeader("Authorization");

		if (authorizationHeader != null) {
			// Splits on whitespace, so "Bearer   abc" still yields "Bearer" and "abc"; the scheme
			// match ignores case.
			StringTokenizer st = new StringTokenizer(authorizationHeader);
			if (st.hasMoreTokens()) {
				String authenticationType = st.nextToken();
				if (st.hasMoreTokens()) {
					String token = st.nextToken();
					// Scenario 1: OAuth2/JWT Token
					if (authenticationType.equalsIgnoreCase(BEARER_TOKEN_TYPE)) {
						return new OAuthAuthToken(token, oauthUserAuthService);
					}
					// Scenario 2: Basic Authentication
					else if (authenticationType
							.equalsIgnoreCase(BASIC_TOKEN_TYPE)) {
						// The whole header is passed, not the second word, so the token also
						// receives the "Basic " prefix.
						return new BasicAuthToken(
								authorizationHeader, basicUserAuthService);
					}
				}
			}
		}
		
		throw new AuthenticationException("No credential provided");
	}

	/**
	 * The user name is not looked at; the OAuth service is returned in every case.
	 */
	public AuthService getAuthorizationService(String requestingUser) {
		return oauthUserAuthService;
	}

	public AuthService getAuthorizationService(AuthToken authToken) {

		if (authToken instanceof OAuthAuthToken) {
			return oauthUserAuthService;
		} else if (authToken instanceof BasicAuthToken) {
			return basicUserAuthService;
		}

		// Any other token class, or a null token, gives null, so callers must check the result.
		return null;
	}

}
