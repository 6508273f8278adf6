/*
 * Drives the Print Manager, Driver Store, driver and banner endpoints as admin, and checks results
 * in the replies and, where it matters, directly in the LDAP directory or over IPP on the print
 * server. Helpers wrap exchange calls, read lists, fields and error codes out of map replies, and
 * create objects while queuing their undo. Undo actions collect in cleanUp and run in list order
 * after each test; a test inserts at index 0 when its undo must run before those already queued,
 * such as restarting a manager before it is deleted. Driver uploads bypass the management API and
 * go to the Driver Store itself.
 */
package com.norberen.service.iprint.management.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

import com.novell.service.iPrint.ipp.IPPAttribute;
import com.novell.service.iPrint.ipp.IPPAttributeGroup;
import com.novell.service.iPrint.ipp.IPPIDSRepository;
import com.novell.service.iPrint.ipp.IPPService;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;

/**
 * The print manager, driver store, driver and banner jobs through the running management service
 * and the print server stand-in that run.sh starts, with its two servers localhost and printserver2
 * (configured as MainApplicationTest, so the context is shared). Each test puts back the Print
 * Manager and Driver Stores the stand-in starts with.
 */
@SpringBootTest(classes = MainApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ManagerJobsTest {

	static {
		// Static, so the prefix exists before the shared context starts and relative paths resolve
		// under it.
		System.setProperty("server.servlet.context-path", "/iprintmanage/api/v1");
	}

	/**
	 * DNs of the Print Manager and Driver Store present at start and of the ones the tests create;
	 * SECOND names the other server.
	 */
	static final String PSM = "cn=print_manager,o=iPrintAppliance";
	static final String PSM2 = "cn=T-psm,o=iPrintAppliance";
	static final String IDS = "cn=driver_store,o=iPrintAppliance";
	static final String IDS2 = "cn=T-ids,o=iPrintAppliance";
	static final String SECOND = "printserver2";
	/**
	 * Repository names, used both in management URLs and in IPP repository paths.
	 */
	static final String MAC = "driver_mac-os-x_noarch_en";
	static final String WINDOWS = "driver_windows_x64_en";

	@Autowired
	TestRestTemplate rest;

	TestRestTemplate admin;

	/**
	 * An instance field, so under JUnit's default instance per test each test starts with an empty
	 * undo list.
	 */
	final List<Runnable> cleanUp = new ArrayList<>();

	@BeforeEach
	void signIn() {
		admin = rest.withBasicAuth("admin", "admin-secret");
	}

	@AfterEach
	void putBack() {
		// Results of undo calls are ignored, but an action that throws, such as the assertion
		// inside secondDriverStore, skips every action after it.
		cleanUp.forEach(Runnable::run);
	}

	ResponseEntity<Map> call(HttpMethod method, String path, Object body) {
		// A null body sends no entity; every reply, error or not, is read as a map, because
		// TestRestTemplate does not throw on error statuses.
		return admin.exchange(path, method, body == null ? null : new HttpEntity<>(body), Map.class);
	}

	List<Map<String, Object>> list(String key, ResponseEntity<Map> reply) {
		// Unchecked cast; a missing key gives null, and callers then fail with
		// NullPointerException.
		return (List<Map<String, Object>>) reply.getBody().get(key);
	}

	List<Object> field(String key, ResponseEntity<Map> reply, String field) {
		return list(key, reply).stream().map(item -> item.get(field)).toList();
	}

	Object errorCode(ResponseEntity<Map> reply) {
		// Error codes arrive as strings inside the error object, hence the string literals in the
		// assertions.
		return ((Map<String, Object>) reply.getBody().get("error")).get("errorCode");
	}

	Entry directoryObject(String dn) throws Exception {
		// Reads the entry directly from the directory as admin; getEntry returns null for a
		// missing DN, which the deletion checks rely on.
		try (LDAPConnection ldap = new LDAPConnection("localhost", 10389, "cn=admin,o=iPrintAppliance", "admin-secret")) {
			return ldap.getEntry(dn);
		}
	}

	/**
	 * Secrets travel Base64 encoded from UTF-8 bytes, and get-ds-object-config returns them in the
	 * same form.
	 */
	static String secret(String password) {
		return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}

	ResponseEntity<Map> createPrintManager(String dn) {
		// The delete is queued before the create, so it runs even if the create or a later
		// assertion fails.
		cleanUp.add(() -> call(HttpMethod.DELETE, "/psm/delete", Map.of("psmFQDN", dn)));
		return call(HttpMethod.POST, "/psm", Map.of("psmFQDN", dn, "idsFQDN", IDS, "iPrintServer", "localhost",
				"eDirServer", "localhost", "secret", secret("psm-secret"), "location", "Floor 2", "description", "Test"));
	}

	ResponseEntity<Map> createDriverStore(String dn, String server, String password) {
		// Queues no undo; tests that remove stores call putBackDriverStores instead.
		return call(HttpMethod.POST, "/ids", Map.of("idsFQDN", dn, "targetServer", server, "eDirServer", "localhost",
				"secret", secret(password)));
	}

	/** The second server's Driver Store, T-ids, as the tests that need it leave it. */
	void secondDriverStore() {
		assertEquals(HttpStatus.OK, createDriverStore(IDS2, SECOND, "ids-secret").getStatusCode());
	}

	void putBackDriverStores() {
		// The original store is re-created first and T-ids second, after any undo queued earlier
		// in the test.
		cleanUp.add(() -> createDriverStore(IDS, "localhost", "driver-store-secret"));
		cleanUp.add(this::secondDriverStore);
	}

	/** Uploads a driver to the Driver Store of localhost, as a print server takes it. */
	void upload(String repository, String name, String type) {
		// Posts to the Driver Store's own HTTPS endpoint rather than the management API, with name
		// and type in the query string.
		String uri = "https://localhost/ids/" + repository + "?name=" + name + "&type=" + type;
		// The body is a short marker text; only listing and association are checked, never
		// content.
		assertEquals(HttpStatus.OK, admin.postForEntity(uri, ("driver " + name).getBytes(), Map.class).getStatusCode());
		// Deletion goes through the management API, by repository and driver name.
		cleanUp.add(() -> call(HttpMethod.DELETE, "/ids/drivers/" + repository + "?driver=" + name, null));
	}

	ResponseEntity<Map> drivers(String path) {
		// The path is appended as is, so it is empty, a repository path or a query.
		return call(HttpMethod.GET, "/ids/drivers/list" + path, null);
	}

	// Print managers

	@Test
	void createsAPrintManagerThatTheListAndTheDirectoryShow() throws Exception {
		// The new manager is created with the original Driver Store, which the directory must
		// record under iPrintManagerIDS.
		assertEquals(HttpStatus.OK, createPrintManager(PSM2).getStatusCode());
		List<Map<String, Object>> managers = list("psmList", call(HttpMethod.GET, "/psm/list", null));
		assertTrue(managers.stream().anyMatch(manager -> manager.get("psmFQDN").equals(PSM)));
		Map<String, Object> created = managers.stream().filter(manager -> manager.get("psmFQDN").equals(PSM2)).findFirst().get();
		assertEquals(List.of("Floor 2", "Test"), List.of(created.get("location"), created.get("description")));
		assertEquals(IDS, directoryObject(PSM2).getAttributeValue("iPrintManagerIDS"));
		// A Driver Store given as a bare name instead of a DN is refused with 400 and an error
		// code.
		ResponseEntity<Map> notADn = call(HttpMethod.POST, "/psm", Map.of("psmFQDN", "cn=T-x,o=iPrintAppliance",
				"idsFQDN", "driver_store", "iPrintServer", "localhost", "eDirServer", "localhost", "secret", secret("x")));
		assertEquals(HttpStatus.BAD_REQUEST, notADn.getStatusCode());
		assertEquals("42991620", errorCode(notADn));
	}

	@Test
	void showsThePrintManagerDetails() {
		// Details are requested with PUT and a body, not with GET.
		ResponseEntity<Map> details = call(HttpMethod.PUT, "/psm/details", Map.of("psmFQDN", PSM));
		assertEquals(true, details.getBody().get("psmStatus"));
		assertEquals(IDS, details.getBody().get("driverStoreFQDN"));
		assertEquals(true, details.getBody().get("default"));
		// An unknown but well-formed DN answers 200 with an error object, unlike the 400 for
		// malformed names.
		ResponseEntity<Map> unknown = call(HttpMethod.PUT, "/psm/details", Map.of("psmFQDN", "cn=T-none,o=iPrintAppliance"));
		assertEquals(HttpStatus.OK, unknown.getStatusCode());
		assertEquals("10485763", errorCode(unknown));
	}

	@Test
	void deletesAPrintManagerAndItsObject() throws Exception {
		// The undo queued here deletes again after the test; its error reply is ignored.
		createPrintManager(PSM2);
		assertEquals(HttpStatus.OK, call(HttpMethod.DELETE, "/psm/delete", Map.of("psmFQDN", PSM2)).getStatusCode());
		assertTrue(!field("psmList", call(HttpMethod.GET, "/psm/list", null), "psmFQDN").contains(PSM2));
		// The directory entry is removed too, not just the list entry.
		assertNull(directoryObject(PSM2));
		// A second delete reports the same code as details for an unknown manager.
		assertEquals("10485763", errorCode(call(HttpMethod.DELETE, "/psm/delete", Map.of("psmFQDN", PSM2))));
		assertEquals(HttpStatus.BAD_REQUEST, call(HttpMethod.DELETE, "/psm/delete", Map.of("psmFQDN", "T-psm")).getStatusCode());
	}

	@Test
	void startsAndStopsOnePrintManagerAtATime() {
		createPrintManager(PSM2);
		// Inserted at the front, so cleanup stops the test manager, then starts the default one,
		// and only then deletes the test manager.
		cleanUp.add(0, () -> call(HttpMethod.PUT, "/psm/start", Map.of()));
		cleanUp.add(0, () -> call(HttpMethod.PUT, "/psm/stop", Map.of("psmFQDN", PSM2)));
		// Starting a second manager while the default runs fails with an error code.
		assertEquals("33554433", errorCode(call(HttpMethod.PUT, "/psm/start", Map.of("psmFQDN", PSM2))));
		// An empty body addresses the default manager, and the reply names it
		// Default-PrintMananger.
		assertEquals("Default-PrintMananger", call(HttpMethod.PUT, "/psm/stop", Map.of()).getBody().get("psmFQDN"));
		// With the default stopped, the test manager starts.
		assertEquals("success", call(HttpMethod.PUT, "/psm/start", Map.of("psmFQDN", PSM2)).getBody().get("status"));
		assertEquals("RUNNING", call(HttpMethod.PUT, "/psm/status", Map.of("psmFQDN", PSM2)).getBody().get("psmStatus"));
		// An empty psmFQDN also means the default manager, which is now down.
		assertEquals("DOWN", call(HttpMethod.PUT, "/psm/status", Map.of("psmFQDN", "")).getBody().get("psmStatus"));
		// A name without cn= and a container is a bad request.
		assertEquals(HttpStatus.BAD_REQUEST, call(HttpMethod.PUT, "/psm/status", Map.of("psmFQDN", "T-psm")).getStatusCode());
	}

	@Test
	void setsTheDefaultPrintManager() {
		createPrintManager(PSM2);
		// Queued at the front so the default returns to the original manager before the test
		// manager is deleted.
		cleanUp.add(0, () -> call(HttpMethod.PUT, "/psm/set-default", Map.of("psmFQDN", PSM)));
		assertEquals(HttpStatus.OK, call(HttpMethod.PUT, "/psm/set-default", Map.of("psmFQDN", PSM2)).getStatusCode());
		List<Map<String, Object>> managers = list("psmList", call(HttpMethod.GET, "/psm/list", null));
		// Exactly one manager is flagged default after the switch.
		assertEquals(List.of(PSM2), managers.stream().filter(manager -> manager.get("default").equals(true))
				.map(manager -> manager.get("psmFQDN")).toList());
	}

	@Test
	void redirectsPrintersAndListsTheRedirections() {
		// Creation replies are not checked; each printer's deletion is queued.
		for (String printer : List.of("T-redirect-a", "T-redirect-b")) {
			call(HttpMethod.POST, "/printer", Map.of("printerType", "Physical", "newPrinterName", printer, "container",
					"o=iPrintAppliance", "printerHostAddress", "10.0.0.5", "networkIdentifier", "LPR", "lprPrinterName", "q"));
			cleanUp.add(() -> call(HttpMethod.DELETE, "/printer/delete?printer-name=" + printer, null));
		}
		// Queued after the printer deletions, it clears T-redirect-b, which the test itself leaves
		// redirected.
		cleanUp.add(() -> call(HttpMethod.PUT, "/psm/redirect", Map.of("psmFQDN", PSM, "redirectList",
				List.of(Map.of("paName", "T-redirect-b", "redirectUrl", "")))));
		// Two valid entries, one for a printer that does not exist, and a repeat of T-redirect-a
		// with an invalid URL.
		ResponseEntity<Map> redirect = call(HttpMethod.PUT, "/psm/redirect", Map.of("psmFQDN", PSM, "redirectList", List.of(
				Map.of("paName", "T-redirect-a", "redirectUrl", "ipp://printserver2/ipp/A"),
				Map.of("paName", "T-redirect-b", "redirectUrl", "ipp://printserver2/ipp/B"),
				Map.of("paName", "T-redirect-c", "redirectUrl", "ipp://printserver2/ipp/C"),
				Map.of("paName", "T-redirect-a", "redirectUrl", "not a URL"))));
		// Mixed outcomes give 207 with one error per failing entry.
		assertEquals(HttpStatus.MULTI_STATUS, redirect.getStatusCode());
		// Only the two failing entries produce errors, and their codes are compared in order.
		assertEquals(List.of("1030", "12582914"), list("errorResponses", redirect).stream()
				.map(error -> ((Map<String, Object>) error.get("error")).get("errorCode")).toList());
		ResponseEntity<Map> redirected = call(HttpMethod.PUT, "/psm/redirect-list", Map.of("psmFQDN", PSM));
		// The later invalid entry did not overwrite the valid URL of T-redirect-a.
		assertEquals(List.of("ipp://printserver2/ipp/A", "ipp://printserver2/ipp/B"), field("list", redirected, "redirectUrl"));
		// Both redirected printers still exist, so paDeleted is false for each.
		assertEquals(List.of(false, false), field("list", redirected, "paDeleted"));
		// An empty redirectUrl removes the redirection of T-redirect-a.
		call(HttpMethod.PUT, "/psm/redirect", Map.of("psmFQDN", PSM, "redirectList",
				List.of(Map.of("paName", "T-redirect-a", "redirectUrl", ""))));
		assertEquals(List.of("T-redirect-b"),
				field("list", call(HttpMethod.PUT, "/psm/redirect-list", Map.of("psmFQDN", PSM)), "paName"));
		// A bare manager name instead of a DN fails with an error code here.
		assertEquals("12582914", errorCode(call(HttpMethod.PUT, "/psm/redirect-list", Map.of("psmFQDN", "print_manager"))));
	}

	@Test
	void changesThePrintManagersDriverStoreInTheDirectory() throws Exception {
		secondDriverStore();
		// The undo points the manager back to the original store.
		cleanUp.add(() -> call(HttpMethod.PUT, "/psm/modify", Map.of("psmFQDN", PSM, "driverStoreDN", IDS)));
		assertEquals(HttpStatus.OK,
				call(HttpMethod.PUT, "/psm/modify", Map.of("psmFQDN", PSM, "driverStoreDN", IDS2)).getStatusCode());
		assertEquals(IDS2, directoryObject(PSM).getAttributeValue("iPrintManagerIDS"));
		// The switch is mirrored in both stores' customer lists: the manager is added to T-ids and
		// removed from the original.
		assertTrue(directoryObject(IDS2).hasAttributeValue("iPrintDriverStoreCustomers", PSM));
		assertTrue(!directoryObject(IDS).hasAttributeValue("iPrintDriverStoreCustomers", PSM));
		// Repeating the same change answers 409.
		assertEquals(HttpStatus.CONFLICT,
				call(HttpMethod.PUT, "/psm/modify", Map.of("psmFQDN", PSM, "driverStoreDN", IDS2)).getStatusCode());
		// An unknown store answers with an error code instead.
		assertEquals("1030", errorCode(call(HttpMethod.PUT, "/psm/modify",
				Map.of("psmFQDN", PSM, "driverStoreDN", "cn=T-none,o=iPrintAppliance"))));
	}

	@Test
	void keepsTheDriverStoreOfAStoppedPrintManager() throws Exception {
		// Restart is queued at the front so the manager runs again before any other undo.
		cleanUp.add(0, () -> call(HttpMethod.PUT, "/psm/start", Map.of()));
		call(HttpMethod.PUT, "/psm/stop", Map.of());
		// A stopped manager refuses the change, and the directory keeps the original store.
		assertEquals("12582912", errorCode(call(HttpMethod.PUT, "/psm/modify", Map.of("psmFQDN", PSM, "driverStoreDN", IDS2))));
		assertEquals(IDS, directoryObject(PSM).getAttributeValue("iPrintManagerIDS"));
	}

	// Driver stores

	@Test
	void createsADriverStoreOnTheSecondServer() throws Exception {
		secondDriverStore();
		// Both stores are listed, and the details of T-ids report the second server and its two
		// repositories in this order.
		assertTrue(field("idsList", call(HttpMethod.GET, "/ids/list", null), "driverStoreFQDN").containsAll(List.of(IDS, IDS2)));
		ResponseEntity<Map> details = call(HttpMethod.PUT, "/ids/get-details", Map.of("idsFQDN", IDS2, "eDirServer", "localhost"));
		assertEquals(SECOND, details.getBody().get("networkAddress"));
		assertEquals(List.of(MAC, WINDOWS), details.getBody().get("reposSupported"));
		// The directory records the second server's IPP address for the new store.
		assertEquals("ipp://printserver2/ids", directoryObject(IDS2).getAttributeValue("iPrintDriverStoreIPPURI"));
		// Creating the same store with a wrong secret answers 500.
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, createDriverStore(IDS2, SECOND, "wrong").getStatusCode());
		// A bare name for the store fails with an error code.
		assertEquals("1030", errorCode(call(HttpMethod.PUT, "/ids/get-details", Map.of("idsFQDN", "T-ids", "eDirServer", "x"))));
	}

	@Test
	void deletesTheDriverStoreOfThisServer() {
		// Both stores are queued for re-creation, because the original is deleted here.
		putBackDriverStores();
		// A store on the other server cannot be deleted from here, while this server's store can.
		assertEquals("1030", errorCode(call(HttpMethod.DELETE, "/ids/delete", Map.of("idsFQDN", IDS2, "eDirServer", "x"))));
		assertEquals(HttpStatus.OK, call(HttpMethod.DELETE, "/ids/delete", Map.of("idsFQDN", IDS, "eDirServer", "x")).getStatusCode());
		assertTrue(!field("idsList", call(HttpMethod.GET, "/ids/list", null), "driverStoreFQDN").contains(IDS));
		// The status stays ok even after the store's directory object is gone.
		assertEquals("ok", call(HttpMethod.GET, "/ids/status", null).getBody().get("idsStatus"));
	}

	@Test
	void stopsAndStartsTheDriverStore() {
		// Queued first so that a failed assertion cannot leave the store stopped.
		cleanUp.add(() -> call(HttpMethod.PUT, "/ids/status/start", null));
		assertEquals("stop-DriverStore", call(HttpMethod.PUT, "/ids/status/stop", null).getBody().get("operation"));
		assertEquals("stopped", call(HttpMethod.GET, "/ids/status", null).getBody().get("idsStatus"));
		// Listing drivers from a stopped store answers 500.
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, drivers("").getStatusCode());
		call(HttpMethod.PUT, "/ids/status/start", null);
		assertEquals("ok", call(HttpMethod.GET, "/ids/status", null).getBody().get("idsStatus"));
	}

	@Test
	void readsTheDriverStoresObjectConfiguration() {
		Map<String, Object> config = call(HttpMethod.PUT, "/ids/get-ds-object-config", Map.of("idsFQDN", IDS)).getBody();
		assertEquals(IDS, config.get("objectDn"));
		// The object secret comes back Base64 encoded, matching what secret() sends at creation.
		assertEquals(secret("driver-store-secret"), config.get("objectSecret"));
		assertEquals("cn=admin,o=iPrintAppliance", config.get("username"));
	}

	@Test
	void copiesRepositoriesToTheSecondServersDriverStore() throws Exception {
		secondDriverStore();
		upload(MAC, "T-copy-ppd", "printer-driver");
		upload(MAC, "T-copy-pde", "dmg");
		upload(WINDOWS, "T-copy-win", "printer-driver");
		// The PPD is tied to the package before the copy, so the copy must carry the association.
		call(HttpMethod.PUT, "/ids/drivers/associate-ppd-to-pde", Map.of("listPPDs", List.of("T-copy-ppd"), "pdeName", "T-copy-pde"));
		// Both repositories are copied from the original store into T-ids on the second server.
		ResponseEntity<Map> copy = call(HttpMethod.PUT, "/ids/copy-ds-repo", Map.of("srcDsDn", IDS, "destIDSServer", SECOND,
				"destDsDn", IDS2, "eDirAddress", "localhost", "idsRepoNames", List.of(MAC, WINDOWS)));
		assertEquals("success", copy.getBody().get("status"));
		Map<String, String> copied = new HashMap<>();
		for (String repository : List.of(MAC, WINDOWS)) {
			// Lists each repository of the second server over IPP and maps each file name to its
			// package name, or to an empty string when it has none.
			for (IPPAttributeGroup resource : new IPPIDSRepository("https://printserver2/ids/"
					+ repository, "cn=admin,o=iPrintAppliance", "admin-secret", null).listResources(null)) {
				copied.put((String) resource.findAttributeInGroup("resource-driver-client-filename").next().value,
						resource.findAttributeInGroup("resource-pde-name") == null ? ""
								: (String) resource.findAttributeInGroup("resource-pde-name").next().value);
			}
		}
		// The copied PPD keeps its package, and the package and the Windows driver are present
		// too.
		assertEquals("T-copy-pde", copied.get("T-copy-ppd"));
		assertTrue(copied.keySet().containsAll(List.of("T-copy-pde", "T-copy-win")));
	}

	@Test
	void movesTheDriverStoreToTheSecondServer() throws Exception {
		putBackDriverStores();
		upload(WINDOWS, "T-move-win", "printer-driver");
		// Moving a store to the server it is already on fails.
		ResponseEntity<Map> sameServer = call(HttpMethod.PUT, "/ids/move-driver-store", Map.of("srcDsDn", IDS,
				"destIDSServer", "localhost", "eDirAddress", "localhost", "idsRepoNames", List.of(WINDOWS)));
		assertEquals("failure", sameServer.getBody().get("status"));
		ResponseEntity<Map> move = call(HttpMethod.PUT, "/ids/move-driver-store", Map.of("srcDsDn", IDS,
				"destIDSServer", SECOND, "eDirAddress", "localhost", "idsRepoNames", List.of(MAC, WINDOWS)));
		// The resource field reports the source and destination server.
		assertEquals("localhost ==> printserver2", move.getBody().get("resource"));
		// After the move the same DN reports the second server, the directory holds its IPP URI,
		// and uploaded drivers are served from there.
		assertEquals(SECOND, call(HttpMethod.PUT, "/ids/get-details", Map.of("idsFQDN", IDS, "eDirServer", "x"))
				.getBody().get("networkAddress"));
		assertEquals("ipp://printserver2/ids", directoryObject(IDS).getAttributeValue("iPrintDriverStoreIPPURI"));
		assertTrue(field("driverList", drivers("/" + WINDOWS), "resourceURI")
				.contains("https://printserver2/ids/driver_windows_x64_en/T-move-win"));
	}

	@Test
	void revokesTheRightsItGrantedWhenACopyOrAMoveFails() throws Exception {
		// The ACL value that a copy or a move grants; after a failure it must no longer be
		// present.
		String rights = "16#subtree#cn=admin,o=iPrintAppliance#[Entry Rights]";
		String destination = "cn=T-ids-rights,o=iPrintAppliance";
		putBackDriverStores();
		// The stand-in's second server reports the object secret of localhost's Driver Store.
		createDriverStore(destination, SECOND, "driver-store-secret");
		// The repository driver_none does not exist, so the copy fails after any rights were
		// granted.
		ResponseEntity<Map> copy = call(HttpMethod.PUT, "/ids/copy-ds-repo", Map.of("srcDsDn", IDS, "destIDSServer", SECOND,
				"destDsDn", destination, "eDirAddress", "localhost", "idsRepoNames", List.of("driver_none")));
		assertEquals("failure", copy.getBody().get("status"));
		// For the copy, the destination store's object is checked.
		assertTrue(!directoryObject(destination).hasAttributeValue("ACL", rights));
		ResponseEntity<Map> move = call(HttpMethod.PUT, "/ids/move-driver-store", Map.of("srcDsDn", IDS,
				"destIDSServer", SECOND, "eDirAddress", "localhost", "idsRepoNames", List.of("driver_none")));
		assertEquals("failure", move.getBody().get("status"));
		// For the move, the source store's object is checked.
		assertTrue(!directoryObject(IDS).hasAttributeValue("ACL", rights));
	}

	// Drivers

	@Test
	void listsDriversOfOneTypeOrAll() {
		upload(MAC, "T-list-ppd", "printer-driver");
		upload(MAC, "T-list-pde", "dmg");
		upload(WINDOWS, "T-list-win", "printer-driver");
		// With no repository or type, the printer drivers of all repositories are listed and the
		// package is left out.
		assertEquals(List.of("T-list-ppd", "T-list-win"), field("driverList", drivers(""), "driverName"));
		// mac-pde returns only driver packages, while driver returns only printer drivers.
		assertEquals(List.of("T-list-pde"), field("driverList", drivers("/" + MAC + "?resource-type=mac-pde"), "driverName"));
		assertEquals(List.of("T-list-ppd"), field("driverList", drivers("/" + MAC + "?resource-type=driver"), "driverName"));
		// The value all lists every resource of every repository, here in name order.
		assertEquals(List.of("T-list-pde", "T-list-ppd", "T-list-win"),
				field("driverList", drivers("/?resource-type=all"), "driverName"));
		// The PUT form takes the repository in the body instead of the path.
		assertEquals(List.of("T-list-win"), field("driverList",
				call(HttpMethod.PUT, "/ids/drivers/list", Map.of("repoName", WINDOWS)), "driverName"));
		ResponseEntity<Map> unknown = drivers("/driver_solaris_en");
		// An unknown repository is a bad request.
		assertEquals(HttpStatus.BAD_REQUEST, unknown.getStatusCode());
		assertEquals("33554438", errorCode(unknown));
	}

	@Test
	void deletesADriver() {
		upload(WINDOWS, "T-delete-win", "printer-driver");
		assertEquals(HttpStatus.OK, call(HttpMethod.DELETE, "/ids/drivers/" + WINDOWS + "?driver=T-delete-win", null).getStatusCode());
		assertEquals(List.of(), field("driverList", drivers("/" + WINDOWS), "driverName"));
		// A second delete of the same driver answers with an error code.
		assertEquals("1030", errorCode(call(HttpMethod.DELETE, "/ids/drivers/" + WINDOWS + "?driver=T-delete-win", null)));
	}

	@Test
	void deletesSeveralDriversWithTheirPackageAssociation() {
		upload(MAC, "T-several-ppd", "printer-driver");
		upload(MAC, "T-several-pde", "dmg");
		upload(WINDOWS, "T-several-win", "printer-driver");
		call(HttpMethod.PUT, "/ids/drivers/associate-ppd-to-pde", Map.of("listPPDs", List.of("T-several-ppd"), "pdeName", "T-several-pde"));
		// Everything except the PPD is deleted, sending the listed entries back unchanged as the
		// request body.
		List<Map<String, Object>> delete = list("driverList", drivers("/?resource-type=all")).stream()
				.filter(driver -> !driver.get("driverName").equals("T-several-ppd")).toList();
		ResponseEntity<Map> reply = call(HttpMethod.PUT, "/ids/drivers/delete", delete);
		// Successes are reported as repository/name pairs in request order.
		assertEquals(List.of("driver_mac-os-x_noarch_en/T-several-pde", "driver_windows_x64_en/T-several-win"),
				field("successResponses", reply, "resource"));
		assertEquals(List.of("T-several-ppd"), field("driverList", drivers("/?resource-type=all"), "driverName"));
		// Deleting the package also clears the remaining PPD's pdeName.
		assertNull(list("driverList", drivers("")).get(0).get("pdeName"));
	}

	@Test
	void associatesMacDriversWithADriverPackage() {
		upload(MAC, "T-assoc-ppd1", "printer-driver");
		upload(MAC, "T-assoc-ppd2", "printer-driver");
		upload(MAC, "T-assoc-pde", "dmg");
		ResponseEntity<Map> reply = call(HttpMethod.PUT, "/ids/drivers/associate-ppd-to-pde",
				Map.of("listPPDs", List.of("T-assoc-ppd1", "T-assoc-ppd2", "T-assoc-none"), "pdeName", "T-assoc-pde"));
		// One unknown PPD makes the status partial, while the other two are associated.
		assertEquals("partial", reply.getBody().get("status"));
		assertEquals(List.of("T-assoc-pde", "T-assoc-pde"), field("driverList", drivers("/" + MAC), "pdeName"));
		// An empty pdeName removes the association of one PPD.
		call(HttpMethod.PUT, "/ids/drivers/associate-ppd-to-pde", Map.of("listPPDs", List.of("T-assoc-ppd2"), "pdeName", ""));
		assertEquals(Arrays.asList("T-assoc-pde", null), field("driverList", drivers("/" + MAC), "pdeName"));
		// An unknown package is refused with 400.
		assertEquals(HttpStatus.BAD_REQUEST, call(HttpMethod.PUT, "/ids/drivers/associate-ppd-to-pde",
				Map.of("listPPDs", List.of("T-assoc-ppd1"), "pdeName", "T-assoc-unknown")).getStatusCode());
	}

	// Banners

	ResponseEntity<Map> createBanner(String name, String location, List<Map<String, String>> options) {
		// The delete is queued before the create, so it runs even if creation fails.
		cleanUp.add(() -> call(HttpMethod.DELETE, "/banners", Map.of("list", List.of(name))));
		return call(HttpMethod.POST, "/banners", Map.of("name", name, "location", location, "options", options));
	}

	Map<String, Object> banner(String name) {
		// Looks the banner up by name in the full list, giving null when it is absent.
		return list("list", call(HttpMethod.GET, "/banners", null)).stream().filter(banner -> banner.get("name").equals(name))
				.findFirst().orElse(null);
	}

	@Test
	void createsAndListsBannersWithTheirFields() {
		assertEquals(HttpStatus.OK, createBanner("T-banner-a", "Top",
				List.of(Map.of("option", "Job owner", "fontSize", "Large"), Map.of("option", "Page count", "fontSize", "small")))
				.getStatusCode());
		createBanner("T-banner-b", "Bottom", List.of());
		assertEquals("Top", banner("T-banner-a").get("location"));
		// Font size small comes back as Small, so sizes are normalised.
		assertEquals(List.of(Map.of("option", "Job owner", "fontSize", "Large"), Map.of("option", "Page count", "fontSize", "Small")),
				banner("T-banner-a").get("options"));
		assertEquals("Bottom", banner("T-banner-b").get("location"));
		// A second banner with an existing name fails with an error code.
		assertEquals("10485777", errorCode(createBanner("T-banner-b", "Top", List.of())));
	}

	@Test
	void keepsThePositionAndEachFieldWithItsFontSizeAsMasks() throws Exception {
		createBanner("T-banner-mask", "middle", List.of(Map.of("option", "eDir mail stop", "fontSize", "Medium"),
				Map.of("option", "Job name", "fontSize", "Large")));
		// Reads banners directly from the print server over IPP to see how they are stored.
		IPPService psm = new IPPService("https://localhost/ipps", "cn=admin,o=iPrintAppliance", "admin-secret", null);
		IPPAttributeGroup stored = psm.listBanners().stream().filter(banner -> "T-banner-mask"
				.equals(banner.findAttributeInGroup("banner-name").next().value)).findFirst().get();
		// Location middle is stored as position 1.
		assertEquals(1, stored.findAttributeInGroup("banner-position").next().value);
		// Two next() calls on the same attribute read its values in turn; each field and its font
		// size form one integer.
		assertEquals(List.of(0x20002000, 0x40000001), List.of(stored.findAttributeInGroup("banner-options").next().value,
				stored.findAttributeInGroup("banner-options").next().value));
		// A banner made directly over IPP, which the API lists without an option name and with
		// font size Small.
		psm.createBanner("T-banner-odd", 2, new Integer[] { 0x10000003 });
		cleanUp.add(() -> call(HttpMethod.DELETE, "/banners", Map.of("list", List.of("T-banner-odd"))));
		Map<String, Object> twoFields = ((List<Map<String, Object>>) banner("T-banner-odd").get("options")).get(0);
		assertNull(twoFields.get("option"));
		assertEquals("Small", twoFields.get("fontSize"));
		// An unknown location or option name gives failure, and nothing is stored.
		for (Map<String, ?> wrong : List.of(Map.of("name", "T-banner-x", "location", "Left"), Map.of("name", "T-banner-x",
				"location", "Top", "options", List.of(Map.of("option", "Shoe size", "fontSize", "Large"))))) {
			assertEquals("failure", call(HttpMethod.POST, "/banners", wrong).getBody().get("status"));
		}
		assertNull(banner("T-banner-x"));
	}

	@Test
	void modifiesABanner() {
		createBanner("T-banner-m", "Top", List.of(Map.of("option", "Job name", "fontSize", "Small")));
		assertEquals(HttpStatus.OK, call(HttpMethod.PUT, "/banners", Map.of("name", "T-banner-m", "location", "Bottom",
				"options", List.of(Map.of("option", "Printer name", "fontSize", "Medium")))).getStatusCode());
		assertEquals("Bottom", banner("T-banner-m").get("location"));
		assertEquals(List.of(Map.of("option", "Printer name", "fontSize", "Medium")), banner("T-banner-m").get("options"));
		// Modifying a banner that does not exist is a bad request.
		assertEquals(HttpStatus.BAD_REQUEST,
				call(HttpMethod.PUT, "/banners", Map.of("name", "T-banner-none", "location", "Top")).getStatusCode());
	}

	@Test
	void deletesBanners() {
		createBanner("T-banner-d1", "Top", List.of());
		createBanner("T-banner-d2", "Top", List.of());
		// T-banner-d1 is named twice; the repeat fails, giving 207 with that name as the only
		// error resource.
		ResponseEntity<Map> reply = call(HttpMethod.DELETE, "/banners", Map.of("list", List.of("T-banner-d1", "T-banner-d2", "T-banner-d1")));
		assertEquals(HttpStatus.MULTI_STATUS, reply.getStatusCode());
		assertEquals(List.of("T-banner-d1"), field("errorResponses", reply, "resource"));
		assertNull(banner("T-banner-d1"));
		assertNull(banner("T-banner-d2"));
	}

	@Test
	void assignsABannerToPrintersAndRemovesIt() throws Exception {
		createBanner("T-banner-p", "Top", List.of());
		for (String printer : List.of("T-banner-p1", "T-banner-p2")) {
			call(HttpMethod.POST, "/printer", Map.of("printerType", "Physical", "newPrinterName", printer, "container",
					"o=iPrintAppliance", "printerHostAddress", "10.0.0.5", "networkIdentifier", "LPR", "lprPrinterName", "q"));
			cleanUp.add(() -> call(HttpMethod.DELETE, "/printer/delete?printer-name=" + printer, null));
		}
		ResponseEntity<Map> assign = call(HttpMethod.PUT, "/banners/assign-to-printer",
				Map.of("banner", "T-banner-p", "printers", List.of("T-banner-p1", "T-banner-p2", "T-banner-p3")));
		// T-banner-p3 was never created, so it alone fails.
		assertEquals(List.of("T-banner-p3"), field("errorResponses", assign, "resource"));
		// Banner none removes the assignment.
		call(HttpMethod.PUT, "/banners/assign-to-printer", Map.of("banner", "none", "printers", List.of("T-banner-p2")));
		Map<Object, Object> banners = new HashMap<>();
		// Only the test printers are kept from the full printer list.
		list("printerList", call(HttpMethod.GET, "/printer/list", null)).stream()
				.filter(printer -> printer.get("name").toString().startsWith("T-banner-p"))
				.forEach(printer -> banners.put(printer.get("name"), printer.get("banner")));
		assertEquals("T-banner-p", banners.get("T-banner-p1"));
		assertNull(banners.get("T-banner-p2"));
		Map<Object, Object> enabled = new HashMap<>();
		// Reads the enable flag from the print server; a printer without the attribute maps to
		// null.
		for (IPPAttributeGroup printer : new IPPService("https://localhost/ipps", "cn=admin,o=iPrintAppliance", "admin-secret",
				null).listPrinters(new String[] { "job-custom-banner-enabled" })) {
			IPPAttribute flag = printer.findAttributeInGroup("job-custom-banner-enabled");
			enabled.put(printer.findAttributeInGroup("printer-name").next().value, flag == null ? null : flag.next().value);
		}
		// Assigning sets the flag to 1, while removal drops the attribute rather than writing 0.
		assertEquals(1, enabled.get("T-banner-p1"));
		assertNull(enabled.get("T-banner-p2"));
		ResponseEntity<Map> unknown = call(HttpMethod.PUT, "/banners/assign-to-printer",
				Map.of("banner", "T-banner-unknown", "printers", List.of("T-banner-p1")));
		// An unknown banner is a bad request with an error code.
		assertEquals(HttpStatus.BAD_REQUEST, unknown.getStatusCode());
		assertEquals("1030", errorCode(unknown));
	}
}
