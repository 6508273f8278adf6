/*
 * Builds each authenticator without Spring, injecting a token source that ignores the request and
 * a chosen passthrough flag, so the token alone decides the result. The credential handed back is
 * compared field by field with the one inside the token.
 */
package com.norberen.service.iprint.management.admin.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norberen.service.iprint.common.config.AppCredential;
import com.norberen.service.iprint.common.exceptions.AuthorizationException;
import com.norberen.service.iprint.management.security.AuthAccessToken;
import com.norberen.service.iprint.management.security.AuthenticationService;
import com.novell.service.iPrint.infrastructure.credStore.Credential;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The sign-in rules: without passthrough access only a bearer token whose requestSource claim is
 * the management console's is let in; with it, every signed-in caller is.
 */
class ServiceAuthenticatorTest {

	/**
	 * Fields are set by name, so renaming authenticationService or passthroughAccessEnabled breaks
	 * these tests only at run time.
	 */
	private static ServiceAuthenticator authenticator(boolean passthrough, AuthAccessToken token) {
		ServiceAuthenticator authenticator = new ServiceAuthenticator();
		ReflectionTestUtils.setField(authenticator, "authenticationService", new AuthenticationService() {
			@Override
			public AuthAccessToken getAuthAccessToken(HttpServletRequest request) {
				return token;
			}
		});
		ReflectionTestUtils.setField(authenticator, "passthroughAccessEnabled", passthrough);
		return authenticator;
	}

	/**
	 * The requestSource claim is left out for null, giving a token without it; the dn claim is
	 * always present.
	 */
	private static AuthAccessToken bearer(String requestSource) {
		HashMap<String, String> claims = new HashMap<>();
		claims.put("dn", "cn=alice,o=corp");
		if (requestSource != null) {
			claims.put("requestSource", requestSource);
		}
		return new AuthAccessToken(AuthAccessToken.AuthType.BEARER, "token",
				new AppCredential("cn=admin,o=iPrintAppliance", "admin-secret", "localhost"), "cn=alice,o=corp", claims);
	}

	/**
	 * A basic token carrying the caller's own credential and no claims.
	 */
	private static final AuthAccessToken BASIC = new AuthAccessToken(AuthAccessToken.AuthType.BASIC, "dXNlcg==",
			new AppCredential("cn=alice,o=corp", "secret", "localhost"), "cn=alice,o=corp", new HashMap<>());

	@Test
	void withoutPassthroughOnlyTheConsolesBearerTokensAreLetIn() throws Exception {
		// The console's source yields the application credential inside the token, not an identity
		// built from its dn claim.
		Credential credential = authenticator(false, bearer("umc-IPRINT")).getRequestCredentials(new MockHttpServletRequest());
		assertEquals("localhost", credential.getServerName());
		assertEquals("cn=admin,o=iPrintAppliance", credential.getUserName());
		assertEquals("admin-secret", credential.getPassword());

		// A foreign source, a missing source claim and a basic token are all refused while
		// passthrough is off.
		assertThrows(AuthorizationException.class,
				() -> authenticator(false, bearer("other-client")).getRequestCredentials(new MockHttpServletRequest()));
		assertThrows(AuthorizationException.class,
				() -> authenticator(false, bearer(null)).getRequestCredentials(new MockHttpServletRequest()));
		assertThrows(AuthorizationException.class,
				() -> authenticator(false, BASIC).getRequestCredentials(new MockHttpServletRequest()));
	}

	@Test
	void withPassthroughABasicSignInGivesTheCallersOwnCredential() throws Exception {
		// With passthrough on, the basic token's own user and password come back, and its third
		// credential value is reported as the tree name.
		Credential credential = authenticator(true, BASIC).getRequestCredentials(new MockHttpServletRequest());
		assertEquals("cn=alice,o=corp", credential.getUserName());
		assertEquals("secret", credential.getPassword());
		assertEquals("localhost", credential.getTreeName());
	}
}
