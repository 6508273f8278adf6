/*
 * Lets an LDAP admin log in to the iManager authentication servlet with directory credentials. For
 * each request to that path with both a username and a password, it makes a GET call through
 * RestHelper to a loopback auth service using Basic authentication, then binds the JSON reply to
 * LdapAdminInfo. If the service returns a local password, the request is passed on with the
 * escaped local login name and that password as its parameters. In every other case the original
 * request is passed on unchanged.
 */
package com.norberen.service.iprint.auth.admin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

@WebFilter(urlPatterns = { "/servlet/imanauthentication" })
public class LdapAdminWebFilter implements Filter {
	protected Logger logger = Logger.getLogger(LdapAdminWebFilter.class.getName());

	public static final String LOGIN_PARAM_USERNAME = "username";
	public static final String LOGIN_PARAM_PASSWORD = "password";
	// The endpoint is plain http on loopback, so RestHelper never installs its SSL socket factory
	// for this call.
	public static final String LDAP_ADMIN_AUTH_URL = "http://localhost:10382/iprintauth/ldap-admin/auth";
	// Sent as the User-Agent header on the auth call.
	private static String USER_AGENT_IMANAGER = "iManager";

	public void init(FilterConfig filterConfig) throws ServletException {
	}

    /**
     * If the login request carries a username and password, they are checked against the
     * LDAP admin auth service. For an identified LDAP admin with a local password, the
     * request parameters are replaced by the mapped local credentials.
     */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws java.io.IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		@SuppressWarnings("unused")
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// do authorization
		logger.info("LdapAdminWebFilter::doFilter(): - Request Path: " + httpRequest.getRequestURI());
		
		String username = httpRequest.getParameter(LOGIN_PARAM_USERNAME);
		String password = httpRequest.getParameter(LOGIN_PARAM_PASSWORD);
		
		// If either parameter is null or "", the lookup is skipped. Each path through doFilter
		// ends in exactly one chain.doFilter call.
		if (isStringEmpty(username) || isStringEmpty(password)) {
			chain.doFilter(request, response);
			return;
		}
		
		LdapAdminInfo adminUserInfo = null;
		
		// Any failure, such as a non-200 status, an unreachable service or JSON that does not bind
		// to LdapAdminInfo, is only logged and leaves adminUserInfo null. The login then continues
		// with the caller's own credentials.
		try {
			RestHelper restHelper = new RestHelper(USER_AGENT_IMANAGER);
			ObjectMapper mapper = new ObjectMapper();
			JsonNode postRespJson = restHelper.httpSendGetJson(LDAP_ADMIN_AUTH_URL, username, password);
			adminUserInfo = mapper.treeToValue(postRespJson, LdapAdminInfo.class);
			
		} catch (JsonProcessingException ine) {
			ine.printStackTrace();
			logger.warning("LdapAdminWebFilter::doFilter(): Failed to parse the auth-JSON response: " + ine.getMessage());
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
			logger.warning("LdapAdminWebFilter::doFilter(): Exception: " + ex.getMessage());
		}
		
		if (adminUserInfo != null) {
			logger.info("LdapAdminWebFilter::doFilter(): LDAP user identified: " + adminUserInfo.getForeignDn());
			// localCn goes through convertToTypelessName, so a login name a.b is submitted as
			// a\.b.
			String localUserName = convertToTypelessName(adminUserInfo.getLocalCn());
			String localPassword = adminUserInfo.getLocalPassword();
			// If the admin is identified but no local password comes back, control falls through
			// to the final chain.doFilter with the original request.
			if (localPassword != null && !localPassword.isEmpty()) {
				// Update two request paramters - username and password
				// Construct a map of additional parameters
				Map<String, String[]> additionalParams = new HashMap<>();
				additionalParams.put(LOGIN_PARAM_USERNAME, new String[] { localUserName } );
				additionalParams.put(LOGIN_PARAM_PASSWORD, new String[] { localPassword } );

				// Create a custom HttpServletRequest wrapper
				@SuppressWarnings("resource")  // No need to close
				CustomHttpServletRequestWrapper wrappedRequest = new CustomHttpServletRequestWrapper(httpRequest, additionalParams);
				// The return that follows stops the original request from also being passed down
				// the chain.
				chain.doFilter(wrappedRequest, response);
				
				return;
			}
		} else {
			logger.info("LdapAdminWebFilter: Not a valid LDAP user: " + username);
		}

		chain.doFilter(request, response);
	}

	public void destroy() {
	}

	public boolean isStringEmpty(CharSequence cs) {
		return cs == null || cs.length() == 0;
	}
	
	// Returns null for null or empty input. Otherwise every "." becomes "\." and all other
	// characters are kept, e.g. "ROOT.Eng" becomes "ROOT\.Eng".
	public String convertToTypelessName(String typefulName) {
		if (null == typefulName || typefulName.isEmpty()) {
			return null;
		}
		
		// Makes sure the char in the name are properly escaped in order to
		// construct the typeless name.
		String typelessName = null;
		if (typefulName.contains(".")) {
			typelessName = typefulName.replace(".", "\\.");
		} else {
			typelessName = typefulName;
		}

		return typelessName;
	}
}
