/*
 * Unit tests that call the login filter directly, without a running service: a login with no
 * password, the escaping of local names, and the Base64 encoding of Basic credentials.
 */
package com.norberen.service.iprint.auth.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The rules the login filter's credential swap rests on.
 */
class LdapAdminWebFilterTest {

	private final LdapAdminWebFilter filter = new LdapAdminWebFilter();

	@Test
	void loginWithoutPasswordIsHandedOnUntouched() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/servlet/imanauthentication");
		request.addParameter(LdapAdminWebFilter.LOGIN_PARAM_USERNAME, "alice");
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		// assertSame shows the filter passed on the very request it received, not a wrapper.
		assertSame(request, chain.getRequest());
	}

	@Test
	void localNameHasItsDotsEscaped() {
		// A dot in the name is escaped with a backslash, and an empty name gives null.
		assertEquals("print\\.admin", filter.convertToTypelessName("print.admin"));
		assertNull(filter.convertToTypelessName(""));
	}

	@Test
	void basicCredentialsAreStandardBase64WithPadding() throws Exception {
		// Checks lengths whose Base64 needs zero, one and two "=" pads, and the empty string,
		// against the JDK encoder.
		for (String credentials : new String[] { "", "a", "a:", "a:b", "a:bc", "a:bcd" }) {
			assertEquals(Base64.getEncoder().encodeToString(credentials.getBytes()), RestHelper.base64Encode(credentials));
		}
	}
}
