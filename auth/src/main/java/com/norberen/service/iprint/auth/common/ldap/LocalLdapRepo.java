/*
 * Authenticates users against the local LDAP directory in two binds. The first, as the proxy
 * account, finds the user's DN. The second opens a context as that DN with the supplied password.
 * Configuration comes from the injected RepoLdapConfig, whose credentials getLdapConfig reloads at
 * most once every 300 seconds. Failures reach callers as AuthenticationException or
 * LDAPAuthenticationException.
 */
package com.norberen.service.iprint.auth.common.ldap;

import com.norberen.service.iprint.auth.common.exceptions.AuthenticationException;
import com.norberen.service.iprint.auth.common.exceptions.LDAPAuthenticationException;
import com.norberen.service.iprint.auth.common.util.HttpUtils;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.HashMap;

import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("localLdapRepo")
public class LocalLdapRepo {

	protected static Logger logger = LoggerFactory.getLogger(LocalLdapRepo.class);

	/**
	 * Seconds, compared against a clock also kept in seconds.
	 */
	private final static Long REPO_CHECK_INTERVAL = 300L;

	private final RepoLdapConfig repoLdapConfig;
	private Long repoCheckTime;

	public LocalLdapRepo(RepoLdapConfig repoLdapConfig) {
		this.repoLdapConfig = repoLdapConfig;
		// Zero makes the first getLdapConfig call load credentials straight away.
		this.repoCheckTime = 0L;
	}

	@PostConstruct
	public void load() {
	}

	/**
	 * Synchronized so concurrent requests cannot both reload; e.g. after a load at t=1000 s, calls
	 * before t=1300 s skip it.
	 */
	public synchronized LdapConfig getLdapConfig() {
		try {
			Long nowTime = new Date().getTime() / 1000;
			if (nowTime >= (repoCheckTime + REPO_CHECK_INTERVAL)) {
				repoLdapConfig.loadCredentials();
				repoCheckTime = new Date().getTime() / 1000;
			}
		} catch (Exception ex) {
			logger.warn("Exception: refreshing repo credentials" + ex.getMessage());
		}

		return repoLdapConfig;
	}

	public boolean isReady() {
		return (repoLdapConfig.isReady());
	}

	public void authenticateUser(HttpServletRequest request) throws AuthenticationException {

		// Takes the username and password from the request's Basic authorization header.
		HashMap<String, String> credentialMap = HttpUtils.getBasicAuthCredentials(request);

		try {
			if (credentialMap == null || credentialMap.isEmpty()) {
				throw new AuthenticationException("Invalid/No credential provided");
			}

			String principal = credentialMap.get(Constants.USERNAME);
			String credentials = credentialMap.get(Constants.PASSWORD);

			authenticateUser(principal, credentials);

		} catch (AuthenticationException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new AuthenticationException(ex);
		}
	}

	public void authenticateUser(String principal, String credentials) throws AuthenticationException {

		if (!isReady()) {
			logger.error("RepoLdapConfig is not ready. Invalid configuration.");
			throw new AuthenticationException();
		}

		if (principal == null || principal.isEmpty() || credentials == null || credentials.isEmpty()) {
			throw new AuthenticationException("Invalid/No credential provided");
		}

		LdapContext ctx = null;
		try {
			LdapConfig localLdapConfig = getLdapConfig();
			String userDN = LdapHelper.findUserDN(localLdapConfig, principal);
			// Success is simply that this bind opens; the context is closed at once in finally,
			// since it only proves the password.
			ctx = LdapHelper.getLdapContext(localLdapConfig.getUrl(), userDN, credentials);
		} catch (javax.naming.AuthenticationException | InvalidNameException | NameNotFoundException ex) {
			throw new LDAPAuthenticationException(ex);
		} catch (NamingException ex) {
			throw new LDAPAuthenticationException(ex);
		} finally {
			LdapHelper.closeLdapContext(ctx);
		}
	}
}
