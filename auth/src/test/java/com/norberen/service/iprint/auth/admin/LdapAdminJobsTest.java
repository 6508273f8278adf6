/*
 * Drives the LDAP admin endpoints over HTTP against the running service. Before each test a source
 * directory is added and synced, so that alice and bob exist as local copies under OU=users, and
 * after each test it is removed again. Most tests make admins through makeAdmin and then check
 * three things: the stored LdapAdminUser, the members of the two appliance admin groups, and
 * whether a bind with the decrypted local password succeeds. The service-user tests clear their
 * repository in finally blocks. The login filter test adds a Tomcat connector only while its calls
 * run.
 */
package com.norberen.service.iprint.auth.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norberen.service.iprint.auth.admin.model.LdapAdminInfo;
import com.norberen.service.iprint.auth.admin.model.LdapAdminStatus;
import com.norberen.service.iprint.auth.admin.persistence.LdapAdminUserRepository;
import com.norberen.service.iprint.auth.admin.persistence.ServiceUserRepository;
import com.norberen.service.iprint.auth.admin.persistence.model.LdapAdminUser;
import com.norberen.service.iprint.auth.admin.persistence.model.ServiceUser;
import com.norberen.service.iprint.auth.application.MainApplication;
import com.norberen.service.iprint.auth.common.ErrorConstants;
import com.norberen.service.iprint.auth.common.ldap.LdapHelper;
import com.norberen.service.iprint.auth.common.util.CryptoUtils;
import com.norberen.service.iprint.auth.sync.CorpDirectory;
import com.norberen.service.iprint.auth.sync.repository.LdapRepositoryService;

import jakarta.servlet.Filter;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;

import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The LDAP admin jobs through the running auth service: the users alice and bob of the source
 * directory stand-in (o=corp), synced into the repository (CN=...,OU=users,o=corp), are made
 * admins of the appliance's print manager and driver store.
 */
@SpringBootTest(classes = MainApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LdapAdminJobsTest {

	private static final String ADMIN = "/iprintauth/ldap-admin";
	private static final String LDAP = "ldap://localhost:10389";
	/**
	 * DN of alice in the source tree. Its local copy below differs in two ways: cn=users becomes
	 * OU=users, and the naming attribute is written as CN.
	 */
	private static final String ALICE = "cn=alice,cn=users,o=corp";
	private static final String BOB = "cn=bob,cn=users,o=corp";
	private static final String ALICE_LOCAL = "CN=alice,OU=users,o=corp";
	private static final String BOB_LOCAL = "CN=bob,OU=users,o=corp";
	/**
	 * The two admin groups that making an admin fills and removing one empties. The startup test
	 * checks that the print manager and driver store objects grant these groups rights.
	 */
	private static final String PSM_GROUP = "cn=admingroup_iprint_psm,o=iPrintAppliance";
	private static final String IDS_GROUP = "cn=admingroup_iprint_ids,o=iPrintAppliance";

	@Autowired
	TestRestTemplate rest;

	@Autowired
	LdapRepositoryService ldapRepositoryService;

	@Autowired
	LdapAdminUserRepository ldapAdminUserRepository;

	@Autowired
	ServiceUserRepository serviceUserRepository;

	@Autowired
	ServletWebServerApplicationContext context;

	/**
	 * Kept from setup so that teardown removes exactly the directory this test added.
	 */
	private String directoryId;

	@BeforeEach
	void syncTheSourceTree() throws InterruptedException {
		// add returns the directory's id. syncNow then copies the source users into the repository
		// before any test asks for them by DN or name.
		directoryId = CorpDirectory.add(admin());
		CorpDirectory.syncNow(admin());
	}

	@AfterEach
	void removeTheAdminsAndTheSourceTree() {
		// Deletes every admin first, so the group memberships and admin records left by one test
		// do not carry into the next.
		admin().delete(ADMIN + "/admin/all");
		CorpDirectory.remove(admin(), directoryId);
	}

	@Test
	void adminSignsInWithItsSourcePasswordAndGetsItsLocalPassword() throws Exception {
		makeAdmin(ALICE);
		// alice signs in with her source name and password. As an admin, the answer carries her
		// local CN and a generated local password.
		LdapAdminInfo alice = rest.withBasicAuth("alice", "alice-secret").getForObject(ADMIN + "/auth", LdapAdminInfo.class);
		assertEquals("alice", alice.getLocalCn());
		// A bind that succeeds with the returned password shows that the local entry really holds
		// it. The context is closed straight away.
		LdapHelper.closeLdapContext(LdapHelper.getLdapContext(LDAP, ALICE_LOCAL, alice.getLocalPassword()));

		// bob has been synced but was never made an admin.
		ResponseEntity<LdapAdminInfo> bob = rest.withBasicAuth("bob", "bob-secret").getForEntity(ADMIN + "/auth",
				LdapAdminInfo.class);
		// The answer is 401, yet its body still names bob's local DN and carries no password, so a
		// caller can tell "known but not admin" from a failed sign-in.
		assertEquals(HttpStatus.UNAUTHORIZED, bob.getStatusCode());
		assertEquals(BOB_LOCAL, bob.getBody().getLocalDn());
		assertNull(bob.getBody().getLocalPassword());
		// A wrong source password for an existing admin is also refused with 401.
		assertEquals(HttpStatus.UNAUTHORIZED,
				rest.withBasicAuth("alice", "wrong").getForEntity(ADMIN + "/auth", String.class).getStatusCode());
	}

	@Test
	void adminsAreListedAndOnesGoneFromTheDirectoryDropped() {
		makeAdmin(ALICE);
		makeAdmin(BOB);
		// A stored admin record with no matching synced user. Listing the admins is expected to
		// leave it out and delete it from the repository.
		LdapAdminUser gone = new LdapAdminUser();
		gone.setId("gone");
		gone.setGuid("00000000000000000000000000000000");
		ldapAdminUserRepository.saveAndGet(gone);

		// Only alice and bob come back, compared as a set of foreign DNs so that the order of the
		// list does not matter.
		assertEquals(Set.of(ALICE, BOB), Arrays.stream(admin().getForObject(ADMIN + "/admin", LdapAdminInfo[].class))
				.map(LdapAdminInfo::getForeignDn).collect(Collectors.toSet()));
		assertNull(ldapAdminUserRepository.findById("gone"));
		// only the repository's proxy user may manage admins
		ResponseEntity<String> refused = rest.withBasicAuth(BOB, "bob-secret").getForEntity(ADMIN + "/admin", String.class);
		assertEquals(HttpStatus.UNAUTHORIZED, refused.getStatusCode());
		// The refusal carries a Basic challenge, so HTTP clients know to retry with credentials.
		assertEquals("Basic realm=\"Example Corp Printing\"", refused.getHeaders().getFirst(HttpHeaders.WWW_AUTHENTICATE));
	}

	@Test
	void directoryUserIsMadeAdmin() throws Exception {
		LdapAdminStatus made = makeAdmin(ALICE);
		// A first making reports success. The admin's id is then used to read the stored record
		// straight from the repository.
		assertEquals(ErrorConstants.STATUS_SUCCESS, made.getStatus());
		LdapAdminUser stored = ldapAdminUserRepository.findById(made.getLdapAdminInfo().getId());
		assertEquals(ALICE_LOCAL, stored.getLocalDn());
		// The stored local password is encrypted; decrypting it and binding with it shows the
		// local entry was given that password.
		LdapHelper.closeLdapContext(LdapHelper.getLdapContext(LDAP, ALICE_LOCAL, localPassword(stored)));
		assertEquals(Set.of(ALICE_LOCAL), members(PSM_GROUP));
		assertEquals(Set.of(ALICE_LOCAL), members(IDS_GROUP));

		// made again, the stored admin answers
		assertEquals(stored.getId(), makeAdmin(ALICE).getLdapAdminInfo().getId());
		// Making alice a second time returned the same id and added no second record.
		assertEquals(1, ldapAdminUserRepository.count());
		// A DN not found in the synced directory gives ERROR_OBJECT_NOT_FOUND, not an exception.
		assertEquals(ErrorConstants.ERROR_OBJECT_NOT_FOUND, makeAdmin("cn=nobody,cn=users,o=corp").getErrorCode());
	}

	@Test
	void adminsAreRemovedByIdByGuidAndAll() throws Exception {
		LdapAdminInfo alice = makeAdmin(ALICE).getLdapAdminInfo();
		LdapAdminInfo bob = makeAdmin(BOB).getLdapAdminInfo();
		// alice's local password is captured before her removal, to show afterwards that it no
		// longer binds.
		String alicePassword = localPassword(ldapAdminUserRepository.findById(alice.getId()));

		// Removal by id: the record goes, bob alone stays in both groups, and alice's old local
		// password is rejected by the directory.
		assertEquals(ErrorConstants.STATUS_SUCCESS, delete("/admin/" + alice.getId(), LdapAdminStatus.class).getStatus());
		assertNull(ldapAdminUserRepository.findById(alice.getId()));
		assertEquals(Set.of(BOB_LOCAL), members(PSM_GROUP));
		assertEquals(Set.of(BOB_LOCAL), members(IDS_GROUP));
		assertThrows(javax.naming.AuthenticationException.class,
				() -> LdapHelper.getLdapContext(LDAP, ALICE_LOCAL, alicePassword));
		// Deleting the same id again is reported as not found.
		assertEquals(ErrorConstants.ERROR_OBJECT_NOT_FOUND,
				delete("/admin/" + alice.getId(), LdapAdminStatus.class).getErrorCode());
		// the GUID of a user who is no admin is refused, and the user's local password stays
		LdapContext directory = LdapHelper.getLdapContext(LDAP, "cn=admin,o=iPrintAppliance", "admin-secret");
		// Gives alice's local entry a known password, so that a bind afterwards can show the
		// refused delete left it in place.
		directory.modifyAttributes(ALICE_LOCAL, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("userPassword", "alice-local"));
		LdapHelper.closeLdapContext(directory);
		// alice is no longer an admin, so deleting by her GUID fails with 500.
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, admin().exchange(ADMIN + "/admin?guid=" + alice.getGuid(),
				HttpMethod.DELETE, null, String.class).getStatusCode());
		LdapHelper.closeLdapContext(LdapHelper.getLdapContext(LDAP, ALICE_LOCAL, "alice-local"));

		// Delete by GUID answers with the removed admin's info rather than a status. After it no
		// admin and no group member is left.
		assertEquals(BOB, delete("/admin?guid=" + bob.getGuid(), LdapAdminInfo.class).getForeignDn());
		assertEquals(0, ldapAdminUserRepository.count());
		assertTrue(members(PSM_GROUP).isEmpty());
		// An empty guid parameter is also refused with 500.
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, admin().exchange(ADMIN + "/admin?guid=", HttpMethod.DELETE, null,
				String.class).getStatusCode());

		makeAdmin(ALICE);
		makeAdmin(BOB);
		// The delete-all route empties the repository and both groups in one call.
		admin().delete(ADMIN + "/admin/all");
		assertEquals(0, ldapAdminUserRepository.count());
		assertTrue(members(PSM_GROUP).isEmpty() && members(IDS_GROUP).isEmpty());
	}

	@Test
	void serviceUserIsStoredReadAndHandedToAdminsOfTheConsole() throws Exception {
		try {
			// The same admin credentials without the console User-Agent are refused with 401. The
			// service user can only be set from the console.
			assertEquals(HttpStatus.UNAUTHORIZED, admin().postForEntity(ADMIN + "/va-service-user",
					serviceUser("va-secret"), String.class).getStatusCode());
			admin().exchange(ADMIN + "/va-service-user", HttpMethod.POST, fromConsole(serviceUser("va-secret")),
					LdapAdminStatus.class);
			// A second POST replaces the first: one record remains and it holds the second
			// password.
			admin().exchange(ADMIN + "/va-service-user", HttpMethod.POST, fromConsole(serviceUser("va-secret-2")),
					LdapAdminStatus.class);
			ServiceUser stored = admin().getForObject(ADMIN + "/va-service-user", ServiceUser.class);
			assertEquals("VAAdmin", stored.getType());
			assertEquals("va-secret-2", new String(CryptoUtils.decryptAES(stored.getEncryptedPassword())));
			assertEquals(1, serviceUserRepository.count());
			// one without a password is not stored, and not answered as stored
			assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, admin().exchange(ADMIN + "/va-service-user", HttpMethod.POST,
					fromConsole(new ServiceUser()), String.class).getStatusCode());

			makeAdmin(ALICE);
			// When a console request signs an admin in, the answer hands back the stored
			// service-user password instead of the admin's own local password.
			assertEquals("va-secret-2", rest.withBasicAuth("alice", "alice-secret").exchange(ADMIN + "/auth",
					HttpMethod.GET, fromConsole(null), LdapAdminInfo.class).getBody().getLocalPassword());
		} finally {
			serviceUserRepository.deleteAll();
		}
	}

	@Test
	void serviceUserPasswordIsEncryptedAnewEachTimeAndOneStoredEarlierStillReads() throws Exception {
		try {
			// Holds the two stored ciphertexts of the same password, one from each POST, for
			// comparison after the loop.
			byte[][] stored = new byte[2][];
			for (int i = 0; i < 2; i++) {
				admin().exchange(ADMIN + "/va-service-user", HttpMethod.POST, fromConsole(serviceUser("va-secret")),
						LdapAdminStatus.class);
				stored[i] = admin().getForObject(ADMIN + "/va-service-user", ServiceUser.class).getEncryptedPassword();
				assertEquals("va-secret", new String(CryptoUtils.decryptAES(stored[i])));
			}
			// Encrypting the same plain text twice gave different bytes, yet both decrypt to it.
			assertFalse(Arrays.equals(stored[0], stored[1]));
			// "va-secret" as stored before each value had a nonce of its own
			assertEquals("va-secret", new String(CryptoUtils.decryptAES(
					Base64.getDecoder().decode("fwjtjBjLpJyvi/kXqYEBMskgz33P/389cA=="))));
		} finally {
			serviceUserRepository.deleteAll();
		}
	}

	@Test
	void aChangeToACopyReadBeforeAnotherChangeIsNotSaved() {
		try {
			admin().exchange(ADMIN + "/va-service-user", HttpMethod.POST, fromConsole(serviceUser("va-secret")),
					LdapAdminStatus.class);
			// Two reads of the same record give two separate copies.
			ServiceUser first = serviceUserRepository.findLatest();
			ServiceUser second = serviceUserRepository.findLatest();
			first.setType("first");
			// Saving the first copy succeeds. The second copy was read before that change, so
			// saving it returns false, saveAndGet returns null, and the first copy's value is what
			// remains stored.
			assertTrue(serviceUserRepository.save(first));
			second.setType("second");
			assertFalse(serviceUserRepository.save(second));
			assertNull(serviceUserRepository.saveAndGet(second));
			assertEquals("first", serviceUserRepository.findLatest().getType());
		} finally {
			serviceUserRepository.deleteAll();
		}
	}

	@Test
	void loginFilterHandsOnTheAdminsLocalNameAndPassword() throws Exception {
		makeAdmin(ALICE);
		String localPassword = rest.withBasicAuth("alice", "alice-secret").getForObject(ADMIN + "/auth",
				LdapAdminInfo.class).getLocalPassword();
		// The filter is registered as a bean named after the filter class. The test fetches that
		// registration to check its URL pattern and to call the filter directly.
		FilterRegistrationBean<?> registration = context.getBean(LdapAdminWebFilter.class.getName(),
				FilterRegistrationBean.class);
		assertEquals(Set.of("/servlet/imanauthentication"), new HashSet<>(registration.getUrlPatterns()));

		// The filter asks the service on its own port (server.port); this context listens on a random one.
		Service tomcat = ((TomcatWebServer) context.getWebServer()).getTomcat().getService();
		Connector serverPort = new Connector();
		serverPort.setPort(10382);
		// Removed and destroyed in finally, so the extra connector does not outlive this test in
		// the shared application context.
		tomcat.addConnector(serverPort);
		try {
			// alice is an admin with the right source password, so the filter swaps in her local
			// name and password.
			assertEquals(List.of("alice", localPassword), login(registration.getFilter(), "alice", "alice-secret"));
			// bob is not an admin, so his credentials pass through unchanged.
			assertEquals(List.of("bob", "bob-secret"), login(registration.getFilter(), "bob", "bob-secret"));
			// A wrong password for alice is passed on as given.
			assertEquals(List.of("alice", "wrong"), login(registration.getFilter(), "alice", "wrong"));
		} finally {
			tomcat.removeConnector(serverPort);
			serverPort.destroy();
		}
	}

	@Test
	void startupMadeTheAdminGroupsWithRightsToPrintManagerAndDriverStore() throws Exception {
		// Reads the directory as its admin to inspect what the service created at startup.
		LdapContext directory = LdapHelper.getLdapContext(LDAP, "cn=admin,o=iPrintAppliance", "admin-secret");
		try {
			assertTrue(directory.getAttributes(PSM_GROUP).get("objectClass").contains("groupOfNames"));
			assertTrue(directory.getAttributes(IDS_GROUP).get("objectClass").contains("groupOfNames"));
			// An ACL value in the form "16#entry#<group DN>#[Entry Rights]" grants the admin group
			// rights on the print manager object.
			assertTrue(directory.getAttributes("cn=print_manager,o=iPrintAppliance").get("ACL")
					.contains("16#entry#" + PSM_GROUP + "#[Entry Rights]"));
			assertTrue(directory.getAttributes("cn=driver_store,o=iPrintAppliance").get("ACL")
					.contains("16#entry#" + IDS_GROUP + "#[Entry Rights]"));
		} finally {
			LdapHelper.closeLdapContext(directory);
		}
	}

	/**
	 * Basic credentials of the local directory admin. The admin routes accept these, and they act
	 * as the repository's proxy user.
	 */
	private TestRestTemplate admin() {
		return rest.withBasicAuth("admin", "admin-secret");
	}

	/**
	 * Posts an LdapAdminInfo carrying only the foreign DN and returns the service's status,
	 * including its error code when the DN is unknown.
	 */
	private LdapAdminStatus makeAdmin(String foreignDn) {
		LdapAdminInfo info = new LdapAdminInfo();
		info.setForeignDn(foreignDn);
		return admin().postForObject(ADMIN + "/admin", info, LdapAdminStatus.class);
	}

	/**
	 * Uses exchange because TestRestTemplate.delete returns nothing, while these tests read the
	 * body of the reply.
	 */
	private <T> T delete(String path, Class<T> type) {
		return admin().exchange(ADMIN + path, HttpMethod.DELETE, null, type).getBody();
	}

	/**
	 * Copied to a set so that comparisons ignore member order.
	 */
	private Set<String> members(String group) {
		return new HashSet<>(ldapRepositoryService.getMembership(group));
	}

	/**
	 * Decrypts the local password the repository keeps for an admin.
	 */
	private static String localPassword(LdapAdminUser admin) throws Exception {
		return new String(CryptoUtils.decryptAES(admin.getEncryptedLocalPassword()));
	}

	private static ServiceUser serviceUser(String password) {
		ServiceUser serviceUser = new ServiceUser();
		serviceUser.setPassword(password);
		return serviceUser;
	}

	/**
	 * A request as the management console sends it (User-Agent "MC").
	 */
	private static <T> HttpEntity<T> fromConsole(T body) {
		HttpHeaders headers = new HttpHeaders();
		// The service tells console requests apart by this User-Agent value.
		headers.set(HttpHeaders.USER_AGENT, "MC");
		return new HttpEntity<>(body, headers);
	}

	/**
	 * Posts an iManager login through the filter and returns the user name and password it hands on.
	 */
	private static List<String> login(Filter filter, String username, String password) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/servlet/imanauthentication");
		// Sends the form fields the filter reads on this login URL.
		request.addParameter(LdapAdminWebFilter.LOGIN_PARAM_USERNAME, username);
		request.addParameter(LdapAdminWebFilter.LOGIN_PARAM_PASSWORD, password);
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		// MockFilterChain keeps the request the filter passed on, which may be a wrapper. Reading
		// the fields from it shows what the filter handed on, not what was posted.
		return List.of(chain.getRequest().getParameter(LdapAdminWebFilter.LOGIN_PARAM_USERNAME),
				chain.getRequest().getParameter(LdapAdminWebFilter.LOGIN_PARAM_PASSWORD));
	}
}
