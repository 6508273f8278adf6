/*
 * Drives the printer, pool and job endpoints of the management service over HTTP with basic
 * authentication. It checks the results through the service's own list and status endpoints and,
 * for create, delete and rename, through a direct LDAP search of the directory. createPrinter
 * records every printer name in created before sending the request, and deletePrinters deletes
 * each recorded name after the test. Jobs go straight to the print server's IPP path through
 * submit and are read back through the job endpoints.
 */
package com.norberen.service.iprint.management.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

/**
 * The printer, pool and print job jobs through the running management service and the print
 * server stand-in that run.sh starts (configured as MainApplicationTest, so the context is shared).
 * Each test makes its own printers and deletes them afterwards.
 */
@SpringBootTest(classes = MainApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PrinterJobsTest {

	static {
		// Set in a static initializer so the property exists before Spring Boot builds the
		// context; every relative path given to call sits under this prefix.
		System.setProperty("server.servlet.context-path", "/iprintmanage/api/v1");
	}

	/**
	 * DN of the print manager the service runs under; pool and paged-list requests name it as
	 * psmFQDN, and the tests expect any other DN to be refused.
	 */
	static final String PSM = "cn=print_manager,o=iPrintAppliance";

	@Autowired
	TestRestTemplate rest;

	/**
	 * Rebuilt before each test from the injected template with basic credentials; call, submit and
	 * cleanup all send their requests through it.
	 */
	TestRestTemplate admin;

	/**
	 * Names to delete after the test; a name that was already deleted or never created only yields
	 * a failed DELETE, and its reply is ignored.
	 */
	final List<String> created = new ArrayList<>();

	@BeforeEach
	void signIn() {
		admin = rest.withBasicAuth("admin", "admin-secret");
	}

	@AfterEach
	void deletePrinters() {
		created.forEach(name -> call(HttpMethod.DELETE, "/printer/delete?printer-name=" + name, null));
	}

	ResponseEntity<Map> call(HttpMethod method, String path, Object body) {
		// A null body sends the request with no entity. Replies are read as raw maps so tests pick
		// JSON fields by name, and TestRestTemplate returns 4xx replies instead of throwing, so
		// error statuses can be asserted.
		return admin.exchange(path, method, body == null ? null : new HttpEntity<>(body), Map.class);
	}

	ResponseEntity<Map> createPrinter(String name, Map<String, Object> settings) {
		// Copied into a HashMap because Map.of is immutable; settings is applied afterwards, so a
		// test can override any default or add fields.
		Map<String, Object> body = new HashMap<>(Map.of("printerType", "Physical", "newPrinterName", name,
				"container", "o=iPrintAppliance", "printerHostAddress", "10.0.0.5", "networkIdentifier", "LPR",
				"lprPrinterName", "queue1"));
		body.putAll(settings);
		// Recorded before the POST, so cleanup deletes the printer even when the request or a
		// later assertion throws.
		created.add(name);
		return call(HttpMethod.POST, "/printer", body);
	}

	List<Map<String, Object>> list(String key, ResponseEntity<Map> reply) {
		// Unchecked cast of one JSON array field; a missing key gives null.
		return (List<Map<String, Object>>) reply.getBody().get(key);
	}

	Map<String, Object> listed(String name) {
		// Fetches the full unfiltered list on every call and returns the first entry with exactly
		// that name, or null, which the delete and rename tests assert on.
		return list("printerList", call(HttpMethod.GET, "/printer/list", null)).stream()
				.filter(printer -> printer.get("name").equals(name)).findFirst().orElse(null);
	}

	SearchResultEntry directoryObject(String uri) throws Exception {
		// Searches the directory on port 10389 for a printer object with that IPP URI;
		// searchForEntry returns null when nothing matches, and try-with-resources closes the
		// connection each time.
		try (LDAPConnection ldap = new LDAPConnection("localhost", 10389, "cn=admin,o=iPrintAppliance", "admin-secret")) {
			return ldap.searchForEntry("", SearchScope.SUB,
					"(&(objectClass=iPrintPrinter)(iPrintPrinterIPPURI=" + uri + "))");
		}
	}

	/** Submits a document to a printer of the print server, as a client prints. */
	int submit(String printer, String jobName) {
		// An absolute URL, so the request goes to the print server and skips the management
		// context path; the reply's id field is the job number used by the job endpoints.
		return (Integer) admin.postForEntity("https://localhost/ipp/" + printer + "?job-name=" + jobName,
				"document of " + jobName, Map.class).getBody().get("id");
	}

	List<Object> jobs(ResponseEntity<Map> reply, String field) {
		// Keeps the server's order, so ids or states compare as ordered lists.
		return list("list", reply).stream().map(job -> job.get(field)).toList();
	}

	Object errorCode(Map<String, Object> reply) {
		// Reads error.errorCode from a failure body; the tests compare it as a string, for example
		// "1030" for an unknown printer.
		return ((Map<String, Object>) reply.get("error")).get("errorCode");
	}

	@Test
	void createsAPrinterThatTheListAndTheDirectoryShow() throws Exception {
		ResponseEntity<Map> reply = createPrinter("T-create", Map.of("location", "Floor 1"));
		assertEquals(HttpStatus.OK, reply.getStatusCode());
		// The resource is the DN built from the printer name and the container set by
		// createPrinter's defaults.
		assertEquals("cn=T-create,o=iPrintAppliance", reply.getBody().get("resource"));
		assertEquals("ipp://localhost/ipp/T-create", listed("T-create").get("uri"));
		assertEquals("Floor 1", listed("T-create").get("location"));
		assertEquals("cn=T-create,o=iPrintAppliance", directoryObject("ipp://localhost/ipp/T-create").getDN());
		// The duplicate name is appended to created a second time, so cleanup sends one DELETE
		// that fails without effect.
		assertEquals(HttpStatus.BAD_REQUEST, createPrinter("T-create", Map.of()).getStatusCode());
	}

	@Test
	void listsPrintersFilteredAndPaged() {
		createPrinter("T-list-a", Map.of("location", "Lab A"));
		createPrinter("T-list-b", Map.of("location", "Lab B"));
		createPrinter("T-list-c", Map.of("location", "Office"));
		// Checks the unfiltered list first, so the filtered result is compared against printers
		// known to exist.
		assertTrue(listed("T-list-c") != null);
		// Pattern "lab" is expected to match "Lab A" and "Lab B" but not "Office", so the match is
		// expected to ignore case.
		Map<String, Object> filter = Map.of("psmFQDN", PSM, "currentPage", 0, "itemsPerPage", 10, "numberOfPages", 1,
				"advancedFiltersInfo", Map.of("filters", List.of(Map.of("filterBy", "location", "patterns", List.of("lab")))));
		assertEquals(Set.of("T-list-a", "T-list-b"), Set.copyOf(list("printerList",
				call(HttpMethod.PUT, "/printer/list", filter)).stream().map(printer -> printer.get("name")).toList()));
		Map<String, Object> secondPage = new HashMap<>(filter);
		// Page index 1 with one item per page: of the two lab printers, this page holds exactly
		// one.
		secondPage.putAll(Map.of("currentPage", 1, "itemsPerPage", 1));
		assertEquals(1, list("printerList", call(HttpMethod.PUT, "/printer/list", secondPage)).size());
		Map<String, Object> otherManager = new HashMap<>(filter);
		otherManager.put("psmFQDN", "cn=other_manager,o=iPrintAppliance");
		assertEquals(HttpStatus.BAD_REQUEST, call(HttpMethod.PUT, "/printer/list", otherManager).getStatusCode());
	}

	@Test
	void showsThePrinterDetails() {
		// Driver and profile are keyed by client platform; the details are expected to give the
		// manufacturer "Acme", the first word of the driver name, and to report auditEnabled back
		// as auditingEnabled.
		createPrinter("T-details", Map.of("drivers", Map.of("mac", "Acme ColorJet 500 PS"), "driverProfiles",
				Map.of("mac", "Mac Color Duplex"), "auditEnabled", true));
		Map<String, Object> info = (Map<String, Object>) call(HttpMethod.GET, "/printer/get-details/T-details", null)
				.getBody().get("printerInfo");
		assertEquals(Map.of("mac", "Acme ColorJet 500 PS"), info.get("drivers"));
		assertEquals(Map.of("mac", "Mac Color Duplex"), info.get("driverProfiles"));
		assertEquals("Acme", info.get("printerManufacturer"));
		assertEquals(true, info.get("auditingEnabled"));
		ResponseEntity<Map> unknown = call(HttpMethod.GET, "/printer/get-details/T-none", null);
		assertEquals(HttpStatus.BAD_REQUEST, unknown.getStatusCode());
		// 1030 is the code that MultiStatusResponseTest maps to the error id
		// @@object-does-not-exist.
		assertEquals("1030", errorCode(unknown.getBody()));
	}

	@Test
	void modifiesOnePrinterAndSeveral() {
		createPrinter("T-modify", Map.of());
		assertEquals(HttpStatus.OK, call(HttpMethod.PUT, "/printer/modify/T-modify",
				Map.of("location", "Floor 3", "userHoldEnabled", true)).getStatusCode());
		assertEquals("Floor 3", listed("T-modify").get("location"));
		assertEquals(true, listed("T-modify").get("userHoldEnabled"));
		// One known and one unknown printer give 207 with status partial, yet the known printer is
		// still changed.
		ResponseEntity<Map> several = call(HttpMethod.PUT, "/printer/modify", Map.of("printerParameters",
				Map.of("T-modify", Map.of("description", "Mail room"), "T-none", Map.of("description", "x"))));
		assertEquals(HttpStatus.MULTI_STATUS, several.getStatusCode());
		assertEquals("partial", several.getBody().get("status"));
		assertEquals("Mail room", listed("T-modify").get("description"));
	}

	@Test
	void deletesAPrinterAndItsDirectoryObject() throws Exception {
		createPrinter("T-delete", Map.of());
		ResponseEntity<Map> reply = call(HttpMethod.DELETE, "/printer/delete?printer-name=T-delete", null);
		assertEquals(HttpStatus.OK, reply.getStatusCode());
		// Delete reports the plain name, while create reports the DN.
		assertEquals("T-delete", reply.getBody().get("deletedResource"));
		assertNull(listed("T-delete"));
		assertNull(directoryObject("ipp://localhost/ipp/T-delete"));
		// The second delete fails with 400, and so does cleanup's later DELETE of the same name.
		assertEquals(HttpStatus.BAD_REQUEST,
				call(HttpMethod.DELETE, "/printer/delete?printer-name=T-delete", null).getStatusCode());
	}

	@Test
	void stopsAndStartsPrinters() {
		createPrinter("T-state", Map.of());
		// The per-printer status endpoint then gives state 5 and the list gives "stopped";
		// start-printer brings it back to 3, the state a fresh printer reports in the next test.
		ResponseEntity<Map> stop = call(HttpMethod.PUT, "/printer/status",
				Map.of("action", "stop-printer", "printerList", List.of("T-state")));
		assertEquals(HttpStatus.OK, stop.getStatusCode());
		assertEquals(5, call(HttpMethod.GET, "/printer/T-state/status", null).getBody().get("printerState"));
		assertEquals("stopped", listed("T-state").get("state"));
		call(HttpMethod.PUT, "/printer/status", Map.of("action", "start-printer", "printerList", List.of("T-state")));
		assertEquals(3, call(HttpMethod.GET, "/printer/T-state/status", null).getBody().get("printerState"));
	}

	@Test
	void reportsTheStatusOfSeveralPrinters() {
		createPrinter("T-status", Map.of());
		// The known printer goes to successResponses, the unknown one to errorResponses with its
		// name as resource, and the reply as a whole is 207.
		ResponseEntity<Map> reply = call(HttpMethod.PUT, "/printer/get-status",
				Map.of("printerList", List.of("T-status", "T-none")));
		assertEquals(HttpStatus.MULTI_STATUS, reply.getStatusCode());
		assertEquals(List.of(3), list("successResponses", reply).stream().map(status -> status.get("printerState")).toList());
		assertEquals("T-none", list("errorResponses", reply).get(0).get("resource"));
	}

	@Test
	void purgesTheJobsOfAPrinter() {
		createPrinter("T-purge", Map.of("userHoldEnabled", true));
		submit("T-purge", "a");
		submit("T-purge", "b");
		// Both submitted jobs are expected in the list until the purge.
		assertEquals(2, list("list", call(HttpMethod.GET, "/job/list/T-purge", null)).size());
		ResponseEntity<Map> reply = call(HttpMethod.PUT, "/printer/purge-all-jobs", Map.of("printerList", List.of("T-purge")));
		assertEquals("success", reply.getBody().get("status"));
		// After the purge the list is empty rather than missing.
		assertEquals(List.of(), list("list", call(HttpMethod.GET, "/job/list/T-purge", null)));
	}

	@Test
	void renamesAPrinterWithItsDirectoryObject() throws Exception {
		createPrinter("T-old", Map.of());
		// Added by hand so cleanup deletes the renamed printer; the DELETE of T-old then fails
		// without effect.
		created.add("T-new");
		assertEquals(HttpStatus.OK, call(HttpMethod.PUT, "/printer/rename-printer?printerName=T-old",
				Map.of("newPrinterName", "T-new")).getStatusCode());
		assertNull(listed("T-old"));
		assertEquals("ipp://localhost/ipp/T-new", listed("T-new").get("uri"));
		assertEquals("cn=T-new,o=iPrintAppliance", directoryObject("ipp://localhost/ipp/T-new").getDN());
	}

	@Test
	void managesPoolsOfPrinters() {
		createPrinter("T-pool-a", Map.of());
		createPrinter("T-pool-b", Map.of());
		assertEquals(HttpStatus.OK, call(HttpMethod.POST, "/pool",
				Map.of("poolName", "T-pool", "psmFQDN", PSM, "printerList", List.of("T-pool-a"))).getStatusCode());
		assertTrue(((List<?>) call(HttpMethod.GET, "/pool/list", null).getBody().get("list")).contains("T-pool"));
		assertEquals(HttpStatus.OK, call(HttpMethod.PUT, "/pool/add-printers/T-pool",
				Map.of("list", List.of("T-pool-b"))).getStatusCode());
		// The added printer is listed after the existing member.
		assertEquals(List.of("T-pool-a", "T-pool-b"), call(HttpMethod.GET, "/pool/T-pool/printers", null).getBody().get("list"));
		assertEquals(HttpStatus.OK, call(HttpMethod.PUT, "/pool/remove-printers/T-pool",
				Map.of("list", List.of("T-pool-a"))).getStatusCode());
		// After T-pool-a was removed, modify sets the members to T-pool-a alone, and list-details
		// expects exactly that, so modify replaces the member list rather than merging into it.
		assertEquals(HttpStatus.OK, call(HttpMethod.PUT, "/pool/modify",
				Map.of("poolName", "T-pool", "psmFQDN", PSM, "printerList", List.of("T-pool-a"))).getStatusCode());
		assertTrue(list("list", call(HttpMethod.GET, "/pool/list-details", null))
				.contains(Map.of("poolName", "T-pool", "printerList", List.of("T-pool-a"))));
		// Pools are not in created, so this delete is their only cleanup; naming the pool twice
		// makes the second delete fail and the status partial.
		ResponseEntity<Map> delete = call(HttpMethod.DELETE, "/pool/delete", Map.of("list", List.of("T-pool", "T-pool")));
		assertEquals("partial", delete.getBody().get("status"));
		assertEquals(HttpStatus.BAD_REQUEST, call(HttpMethod.GET, "/pool/T-pool/printers", null).getStatusCode());
	}

	@Test
	void refusesAPrinterOfAPoolListedAfterAnEmptyPool() {
		createPrinter("T-pool-c", Map.of());
		call(HttpMethod.POST, "/pool", Map.of("poolName", "T-pool-h", "psmFQDN", PSM, "printerList", List.of("T-pool-c")));
		call(HttpMethod.POST, "/pool", Map.of("poolName", "T-pool-e", "psmFQDN", PSM, "printerList", List.of()));
		ResponseEntity<Map> add = call(HttpMethod.PUT, "/pool/add-printers/T-pool-e", Map.of("list", List.of("T-pool-c")));
		// Both pools are deleted before the assertion, so they are removed even when it fails.
		call(HttpMethod.DELETE, "/pool/delete", Map.of("list", List.of("T-pool-h", "T-pool-e")));
		// The error names the pool that already holds the printer.
		assertEquals("Printer:T-pool-c_already_part of pool: T-pool-h",
				((Map<String, Object>) list("errorResponses", add).get(0).get("error")).get("description"));
	}

	@Test
	void refusesAPoolWithoutTheRunningPrintManager() {
		ResponseEntity<Map> noManager = call(HttpMethod.POST, "/pool", Map.of("poolName", "T-pool-x"));
		assertEquals(HttpStatus.BAD_REQUEST, noManager.getStatusCode());
		ResponseEntity<Map> otherManager = call(HttpMethod.POST, "/pool",
				Map.of("poolName", "T-pool-x", "psmFQDN", "cn=other_manager,o=iPrintAppliance"));
		// A missing psmFQDN gives 400, another manager's DN gives code 12582912, and neither
		// leaves the pool in the list.
		assertEquals("12582912", errorCode(otherManager.getBody()));
		assertTrue(!((List<?>) call(HttpMethod.GET, "/pool/list", null).getBody().get("list")).contains("T-pool-x"));
	}

	@Test
	void listsPausesResumesPromotesAndDeletesJobs() {
		createPrinter("T-jobs", Map.of());
		// Output is paused first, so the submitted jobs stay queued and their order and states can
		// be checked.
		call(HttpMethod.PUT, "/printer/status", Map.of("action", "pause-printer-output", "printerList", List.of("T-jobs")));
		int first = submit("T-jobs", "first");
		int second = submit("T-jobs", "second");
		int third = submit("T-jobs", "third");
		// Jobs are listed in the order they were submitted.
		assertEquals(List.of(first, second, third), jobs(call(HttpMethod.GET, "/job/list/T-jobs", null), "jobId"));
		ResponseEntity<Map> pause = call(HttpMethod.PUT, "/job/pause", Map.of("printerName", "T-jobs", "jobIds", List.of(first)));
		assertEquals("success", pause.getBody().get("status"));
		call(HttpMethod.PUT, "/job/promote", Map.of("printerName", "T-jobs", "jobIds", List.of(third)));
		Map<String, Object> pending = Map.of("currentPage", 0, "itemsPerPage", 10, "numberOfPages", 1,
				"advancedFiltersInfo", Map.of("filters", List.of(Map.of("filterBy", "status", "patterns", List.of("3")))));
		// With first paused and third promoted, the status filter "3" yields third, then second.
		assertEquals(List.of(third, second), jobs(call(HttpMethod.PUT, "/job/list/T-jobs", pending), "jobId"));
		call(HttpMethod.PUT, "/job/resume", Map.of("printerName", "T-jobs", "jobIds", List.of(first)));
		ResponseEntity<Map> delete = call(HttpMethod.DELETE, "/job/delete",
				Map.of("printerName", "T-jobs", "jobIds", List.of(second, 999)));
		assertEquals(HttpStatus.MULTI_STATUS, delete.getStatusCode());
		// first, now resumed, and third are left, both at status 3.
		assertEquals(List.of(3, 3), jobs(call(HttpMethod.GET, "/job/list/T-jobs", null), "status"));
		call(HttpMethod.PUT, "/printer/status", Map.of("action", "resume-printer-output", "printerList", List.of("T-jobs")));
		// Resuming printer output moves both jobs to status 9.
		assertEquals(List.of(9, 9), jobs(call(HttpMethod.GET, "/job/list/T-jobs", null), "status"));
	}
}
