/*
 * Before the class runs, the auth service process is started when nothing answers on its port, and
 * the tenant app is posted to it; afterwards only a process started here is stopped. Around each
 * test a physical LPR printer T-aad is created and then deleted, so every test begins with an
 * empty ACL. ACL jobs are PUT calls carrying the printer URI and, for changes, a list of entries;
 * readBack reduces the stored ACL to a set of display names.
 */
package com.norberen.service.iprint.management.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The Azure AD jobs (/aad/...) through the running management service, which passes them on to the
 * auth service through the print server stand-in (https://localhost/iprintauth/...). The auth
 * service (its jar, built earlier in the same build) is started for this class with the JVM
 * settings of run.sh, unless it is running already, and the tenant app is stored in it first.
 * Configured as MainApplicationTest, so the context is shared.
 */
@SpringBootTest(classes = MainApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AadJobsTest {

	static {
		// Set in a static block so it is in place before Spring starts the context, making
		// relative request paths resolve under this prefix.
		System.setProperty("server.servlet.context-path", "/iprintmanage/api/v1");
	}

	static final int AUTH_PORT = 10382;
	static final String PRINTER = "T-aad";
	/**
	 * Derived from PRINTER, so the URI sent in ACL calls always names the printer created before
	 * each test.
	 */
	static final String URI = "ipp://localhost/ipp/" + PRINTER;
	static final Map<String, String> FINANCE = acl("6a0d6f4e-0002-4c1e-9d3a-2f5b8e7c0002", "Finance", "group");
	static final Map<String, String> OPERATORS = acl("6a0d6f4e-0001-4c1e-9d3a-2f5b8e7c0001", "Print Operators", "group");
	static final Map<String, String> BOB = acl("0b9e3c52-0002-4d7a-8f21-6c4e9a1b0002", "Bob Brown", "user");

	/**
	 * Stays null when the service was already listening, which tells stopAuthService to leave it
	 * running.
	 */
	static Process authService;

	@Autowired
	TestRestTemplate rest;

	TestRestTemplate admin;

	static Map<String, String> acl(String guid, String displayName, String objectType) {
		return Map.of("type", "AZURE", "guid", guid, "displayName", displayName, "objectType", objectType);
	}

	/**
	 * Any failure to connect, such as a refused connection, counts as not listening; the socket is
	 * closed at once.
	 */
	static boolean authListening() {
		try (Socket socket = new Socket("localhost", AUTH_PORT)) {
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@BeforeAll
	static void startAuthService() throws Exception {
		if (!authListening()) {
			String java = System.getProperty("java.home") + "/bin/java";
			// The child gets this JVM's hosts file and trust store settings, runs from the parent
			// directory so the relative jar path resolves, and writes its combined output to a log
			// under target.
			authService = new ProcessBuilder(java, "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
					"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
					"-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
					"-jar", "auth/target/iprintauth.jar").directory(new File("..")).redirectErrorStream(true)
					.redirectOutput(new File("target/auth-service.log")).start();
			// Polls once a second for at most 120 seconds; a service that never comes up surfaces
			// as a failure of the configuration post below.
			for (int second = 0; second < 120 && !authListening(); second++) {
				Thread.sleep(1000);
			}
		}
		// Posted on every run, even to a service that was already up, so readsTheStoredTenantApp
		// always sees these values.
		ResponseEntity<Map> stored = new TestRestTemplate("admin", "admin-secret").postForEntity(
				"http://localhost:" + AUTH_PORT + "/iprintauth/aad/configuration",
				Map.of("tenantId", "contoso", "clientId", "client-1", "clientSecret", "s3cret"), Map.class);
		assertEquals(HttpStatus.OK, stored.getStatusCode());
	}

	@AfterAll
	static void stopAuthService() throws Exception {
		if (authService != null) {
			authService.destroy();
			authService.waitFor();
		}
	}

	@BeforeEach
	void createPrinter() {
		admin = rest.withBasicAuth("admin", "admin-secret");
		// Creation must return OK, or the ACL tests would act on a missing printer.
		assertEquals(HttpStatus.OK, admin.postForEntity("/printer", Map.of("printerType", "Physical", "newPrinterName",
				PRINTER, "container", "o=iPrintAppliance", "printerHostAddress", "10.0.0.5", "networkIdentifier", "LPR",
				"lprPrinterName", "queue1"), Map.class).getStatusCode());
	}

	@AfterEach
	void deletePrinter() {
		admin.delete("/printer/delete?printer-name=" + PRINTER);
	}

	ResponseEntity<String> get(String path) {
		return admin.getForEntity(path, String.class);
	}

	ResponseEntity<Map> put(String job, Object body) {
		return admin.exchange("/aad/auth/" + job, HttpMethod.PUT, new HttpEntity<>(body), Map.class);
	}

	ResponseEntity<Map> put(String job, List<Map<String, String>> entries) {
		return put(job, Map.of("printerUri", URI, "printerACLs", entries));
	}

	/**
	 * Compares as a set of display names, so entry order and the other entry fields do not matter.
	 */
	Set<Object> readBack() {
		ResponseEntity<Map> reply = put("getPrinterACL", Map.of("printerUri", URI));
		assertEquals(HttpStatus.OK, reply.getStatusCode());
		return Set.copyOf(((List<Map<String, Object>>) reply.getBody().get("printerACLs")).stream()
				.map(entry -> entry.get("displayName")).toList());
	}

	@Test
	void readsTheStoredTenantApp() {
		ResponseEntity<Map> reply = admin.getForEntity("/aad/configuration", Map.class);
		assertEquals(HttpStatus.OK, reply.getStatusCode());
		assertEquals("contoso", reply.getBody().get("tenantId"));
		assertEquals("client-1", reply.getBody().get("clientId"));
	}

	@Test
	void listsTheUsersThatAFilterNamesAndRefusesAMissingFilter() {
		// The filter b lists only the matching user; with no filter the service answers 500 and
		// names the missing parameter.
		ResponseEntity<String> reply = get("/aad/users?filter=b");
		assertEquals(HttpStatus.OK, reply.getStatusCode());
		assertTrue(reply.getBody().contains("bob@example.com") && !reply.getBody().contains("alice@example.com"));
		ResponseEntity<String> noFilter = get("/aad/users");
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, noFilter.getStatusCode());
		assertTrue(noFilter.getBody().contains("\"filter\" is null or empty"));
	}

	@Test
	void listsEveryGroup() {
		ResponseEntity<String> reply = get("/aad/groups?showAll=true");
		assertEquals(HttpStatus.OK, reply.getStatusCode());
		assertTrue(reply.getBody().contains("Print Operators") && reply.getBody().contains("IPRINT_ACCESS_GROUP"));
	}

	@Test
	void readsThePrinterACLAndRefusesAnUnknownPrinter() {
		// A freshly created printer has no ACL entries.
		assertEquals(Set.of(), readBack());
		// Read as a String so the error text can be searched; an unknown printer answers 500.
		ResponseEntity<String> unknown = admin.exchange("/aad/auth/getPrinterACL", HttpMethod.PUT,
				new HttpEntity<>(Map.of("printerUri", "ipp://localhost/ipp/T-none")), String.class);
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, unknown.getStatusCode());
		assertTrue(unknown.getBody().contains("Printer not found: ipp://localhost/ipp/T-none"));
	}

	@Test
	void addsEntriesToThePrinterACL() {
		ResponseEntity<Map> reply = put("addPrinterACL", List.of(FINANCE, BOB));
		assertEquals(HttpStatus.OK, reply.getStatusCode());
		// The printer DN is formed from its name and the container given at creation.
		assertEquals("cn=T-aad,o=iPrintAppliance", reply.getBody().get("printerDN"));
		assertEquals(Set.of("Finance", "Bob Brown"), readBack());
	}

	@Test
	void removesEntriesFromThePrinterACL() {
		put("addPrinterACL", List.of(FINANCE, BOB));
		// Removing BOB leaves Finance, so removal touches only the listed entries.
		assertEquals(HttpStatus.OK, put("removePrinterACL", List.of(BOB)).getStatusCode());
		assertEquals(Set.of("Finance"), readBack());
	}

	@Test
	void replacesThePrinterACL() {
		put("addPrinterACL", List.of(FINANCE));
		// Update replaces the whole list: Finance, added first, is gone afterwards.
		assertEquals(HttpStatus.OK, put("updatePrinterACL", List.of(OPERATORS, BOB)).getStatusCode());
		assertEquals(Set.of("Print Operators", "Bob Brown"), readBack());
	}
}
