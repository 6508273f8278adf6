/*
 * Handles Basic-credential requests by handing the request to the sync authentication service.
 * authenticateUser returns that service's user info, rejects insecure connections, and turns any
 * failure into AuthenticationException.
 */
package com.norberen.service.iprint.auth.authentication.services.impl;

import com.norberen.service.iprint.auth.authentication.tokens.AuthToken;
import com.norberen.service.iprint.auth.common.exceptions.AuthenticationException;
import com.norberen.service.iprint.auth.common.exceptions.AuthorizationException;
import com.norberen.service.iprint.auth.sync.persistence.model.UserInfo;
import com.norberen.service.iprint.auth.sync.services.SyncAuthService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("basicUserAuthService")
public class BasicUserAuthService extends UserAuthService {

	protected static Logger logger = LoggerFactory
			.getLogger(BasicUserAuthService.class);

	@Autowired
	SyncAuthService syncAuthService;

	@Override
	public Object testEcho(HttpServletRequest request) {
		return "Echo-Basic";
	}

	@Override
	public Object authenticateUser(HttpServletRequest request,
			AuthToken authToken) throws Exception {
		// Call Access Control Enforcement Point method
		UserInfo userInfo;
		try {
			// The request is passed on directly; the token argument is not used here.
			userInfo = syncAuthService.authenticateUser(request);
			// If connectedSecure flag is false, raise authentication error
			if (userInfo != null)
			if (userInfo.getConnectedSecure().equals(Boolean.FALSE)) {
				throw new AuthenticationException();
			}
		} catch (AuthenticationException ex) {
			throw ex;
		} catch (Exception ex) {
			// Other failures keep only their message, not the original exception.
			throw new AuthenticationException(ex.getMessage());
		}
		return userInfo;
	}

	@Override
	public Object checkUserAccess(HttpServletRequest request,
			String requestingUser) throws Exception {
		return true;
	}

	@Override
	public Object checkUserAccess(AuthToken authToken) throws Exception {
		return true;
	}

	@Override
	public List<String> checkPrinterAccess(HttpServletRequest request,
			String requestingUser, List<String> printers) throws Exception {
		throw new AuthorizationException("Not Implemented");
	}

	@Override
	public List<String> checkPrinterAccess(AuthToken authToken,
			List<String> printers) throws Exception {
		throw new AuthorizationException("Not Implemented");
	}

}
