/*
 * Checks the shared context's start-up state, then calls two endpoints over the random port with
 * HTTP Basic credentials, including failed sign-ins.
 */
package com.norberen.service.iprint.management.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norberen.service.iprint.management.admin.services.PrinterStoreService;
import com.norberen.service.iprint.management.security.ProxyAdminConfig;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Starts the management service as MainApplication does, against the directory and print server
 * stand-ins that run.sh starts, and signs in with HTTP Basic through the print server.
 */
@SpringBootTest(classes = MainApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MainApplicationTest {

	static {
		// Set before the context starts so relative request paths resolve under the API prefix.
		System.setProperty("server.servlet.context-path", "/iprintmanage/api/v1");
	}

	@Autowired
	TestRestTemplate rest;

	@Autowired
	ProxyAdminConfig proxyAdminConfig;

	@Autowired
	PrinterStoreService printerStoreService;

	@Test
	void startsWithTheProxySettingsAndThePrinterStore() throws Exception {
		// The proxy settings must be ready once the context has started.
		assertTrue(proxyAdminConfig.isReady());
		assertEquals("localhost", proxyAdminConfig.getProxyConfig().getHost());
		assertEquals("cn=admin,o=iPrintAppliance", proxyAdminConfig.getProxyUser());
		// The printer store is expected to hold no printers at start-up.
		assertTrue(printerStoreService.getPrinters().isEmpty());
	}

	@Test
	void licenceIsInactiveAsThePrintServerReportsAnExpiredTrial() {
		// The short user name signs in here, while the profile test signs in with the full DN.
		ResponseEntity<Map> reply = rest.withBasicAuth("admin", "admin-secret").getForEntity("/license/info", Map.class);
		assertEquals(HttpStatus.OK, reply.getStatusCode());
		assertEquals("success", reply.getBody().get("status"));
		// Compared with Boolean false, so the JSON must carry a boolean, not a string.
		assertEquals(false, reply.getBody().get("isLicenseActive"));
	}

	@Test
	void listsTheMacDriverProfilesOfThePrintServer() {
		ResponseEntity<Map> reply = rest.withBasicAuth("cn=admin,o=iPrintAppliance", "admin-secret")
				.getForEntity("/profile/list", Map.class);
		assertEquals(HttpStatus.OK, reply.getStatusCode());
		List<Map<String, Object>> profiles = (List<Map<String, Object>>) reply.getBody().get("list");
		// Profiles are compared by name and in this order.
		assertEquals(List.of("Mac Color Duplex", "Mac Mono Draft"),
				profiles.stream().map(profile -> profile.get("profileName")).toList());
		// The whole resourceOS map is compared, so any extra key fails the test.
		assertEquals(Map.of("name", "mac-os-x", "cpu", "noarch"), profiles.get(0).get("resourceOS"));
	}

	@Test
	void refusesAWrongPasswordAndAMissingSignIn() {
		ResponseEntity<String> wrongPassword = rest.withBasicAuth("admin", "wrong").getForEntity("/profile/list",
				String.class);
		// A wrong password answers 500, not 401, and the body must hold no profile data.
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, wrongPassword.getStatusCode());
		assertFalse(wrongPassword.getBody().contains("Mac Color Duplex"));
		ResponseEntity<String> noSignIn = rest.getForEntity("/license/info", String.class);
		// A request with no credentials at all also answers 500, without the license fields.
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, noSignIn.getStatusCode());
		assertFalse(noSignIn.getBody().contains("isLicenseActive"));
	}
}
