/*
 * Calls the sync API of the running auth service as the admin and checks the effects directly
 * through the autowired repositories, services and scheduler, some of them read or changed with
 * ReflectionTestUtils. Most tests add the corp directory through CorpDirectory.add and remove it
 * again in finally, so the next test starts without it; syncs go through CorpDirectory.syncNow,
 * which waits for the run to end. Tests that change shared state, namely the schedule, the
 * platform and files in the conf directory, put it back in finally.
 */
package com.norberen.service.iprint.auth.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norberen.service.iprint.auth.application.MainApplication;
import com.norberen.service.iprint.auth.common.application.PlatformType;
import com.norberen.service.iprint.auth.common.config.AppConfigs;
import com.norberen.service.iprint.auth.common.ldap.LdapHelper;
import com.norberen.service.iprint.auth.common.util.CryptoUtils;
import com.norberen.service.iprint.auth.sync.config.LdapConnectionConfig;
import com.norberen.service.iprint.auth.sync.persistence.migration.MigrateConfiguration;
import com.norberen.service.iprint.auth.sync.persistence.model.AddDirectoryStatus;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryServer;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectorySyncSchedule;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectorySyncScheduleInterval;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncObject;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncSummary;
import com.norberen.service.iprint.auth.sync.persistence.model.UserInfo;
import com.norberen.service.iprint.auth.sync.persistence.repository.DirectoryServerRepository;
import com.norberen.service.iprint.auth.sync.repository.LdapRepositoryService;
import com.norberen.service.iprint.auth.sync.schedule.SyncScheduler;
import com.norberen.service.iprint.auth.sync.services.DirectoryConfigurationService;
import com.norberen.service.iprint.auth.sync.services.SyncAuthService;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The sync jobs through the running auth service, against the source directory stand-in (o=corp)
 * and the OrientDB server that run.sh starts.
 */
@SpringBootTest(classes = MainApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SyncJobsTest {

	private static final String SYNC = "/iprintauth/sync";
	/**
	 * The user that summaryAndResultsTellWhatTheLastSyncDid creates in the source and deletes
	 * again; STAFF is the source group it joins.
	 */
	private static final String DAVE = "cn=dave,cn=users,o=corp";
	private static final String STAFF = "cn=staff,cn=groups,o=corp";

	@Autowired
	TestRestTemplate rest;

	@Autowired
	DirectoryServerRepository directoryServerRepository;

	@Autowired
	SyncScheduler syncScheduler;

	@Autowired
	SyncAuthService syncAuthService;

	@Autowired
	DirectoryConfigurationService directoryConfigurationService;

	@Autowired
	LdapRepositoryService ldapRepositoryService;

	@Autowired
	MigrateConfiguration migrateConfiguration;

	@Autowired
	AppConfigs appConfigs;

	@Test
	void directoryServerIsAddedChangedListedReadAndRemoved() throws Exception {
		// a wrong bind password comes back as its LDAP result code, and nothing is stored
		AddDirectoryStatus refused = admin().postForObject(SYNC + "/directory", CorpDirectory.directoryServer("wrong"),
				AddDirectoryStatus.class);
		assertEquals(49, refused.getStatus());
		assertNull(refused.getServer());

		String id = addDirectory();
		try {
			DirectoryServer stored = directoryServerRepository.findById(id);
			// Only the encrypted password is stored; the plain field is null in the store, and
			// decryptAES gives the password back as bytes.
			assertNull(stored.getPassword());
			assertEquals("binder-secret", new String(CryptoUtils.decryptAES(stored.getEncryptedPassword())));

			DirectoryServer changed = CorpDirectory.directoryServer("binder-secret");
			changed.setAlias("corp");
			admin().put(SYNC + "/directory/" + id, changed);
			assertEquals("corp", admin().getForObject(SYNC + "/directory/" + id, DirectoryServer.class).getAlias());
			// after a restart the servers are read from the store
			((Map<?, ?>) ReflectionTestUtils.getField(directoryConfigurationService, "directoryServerMap")).clear();
			// With the in-memory map emptied, this read can only be answered from the stored
			// record.
			assertEquals("corp", admin().getForObject(SYNC + "/directory/" + id, DirectoryServer.class).getAlias());
			// a change that is not stored (no password to check the server with) is not answered as done
			changed.setPassword(null);
			assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, admin().exchange(SYNC + "/directory/" + id, HttpMethod.PUT,
					new HttpEntity<>(changed), String.class).getStatusCode());
			// The listing still holds the server, as the failed change left it in place.
			assertTrue(Arrays.stream(admin().getForObject(SYNC + "/directory", DirectoryServer[].class))
					.anyMatch(server -> id.equals(server.getId())));
			// only the repository's proxy user may configure
			assertEquals(HttpStatus.FORBIDDEN, rest.withBasicAuth("cn=print_manager,o=iPrintAppliance",
					"print-manager-secret").getForEntity(SYNC + "/directory", String.class).getStatusCode());
		} finally {
			// Removal sits in finally, so a failed assertion does not leave the server configured
			// for later tests.
			removeDirectory(id);
		}
		// After removal both the API and the repository give null.
		assertNull(admin().getForObject(SYNC + "/directory/" + id, DirectoryServer.class));
		assertNull(directoryServerRepository.findById(id));
	}

	@Test
	void failedBindsLeaveNoConnectionOpen() throws InterruptedException {
		// The number of LDAP reader threads before the failed binds, as a baseline.
		long open = ldapConnections();
		DirectoryServer overTls = CorpDirectory.directoryServer("wrong");
		overTls.setPort(10637); // the source directory's LDAPS port
		overTls.setSecure(true);
		for (int i = 0; i < 3; i++) {
			// Each round makes two failed binds: a basic login with a wrong password and an add
			// over TLS with a wrong bind password.
			assertEquals(HttpStatus.UNAUTHORIZED,
					rest.withBasicAuth("admin", "wrong").getForEntity(SYNC + "/summary", String.class).getStatusCode());
			assertEquals(49, admin().postForObject(SYNC + "/directory", overTls, AddDirectoryStatus.class).getStatus());
		}
		// Connections may close a little after the refusal, so this waits up to 50 × 100 ms = 5 s
		// for the count to fall back.
		for (int i = 0; i < 50 && ldapConnections() > open; i++) {
			Thread.sleep(100);
		}
		// Six failed binds ran; at most two extra threads are accepted, fewer than the six a leak
		// on every bind would leave.
		assertTrue(ldapConnections() < open + 3);
	}

	/** The LDAP client's open connections: each has a reader thread. */
	private static long ldapConnections() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().startsWith("Connection reader")).count();
	}

	@Test
	void storedScheduleIsWhatTheSchedulerRuns() {
		DirectorySyncSchedule daily = new DirectorySyncSchedule();
		daily.setEnabled(true);
		daily.setWhen("daily");
		DirectorySyncScheduleInterval at = new DirectorySyncScheduleInterval();
		at.setHour(3);
		at.setMinute(15);
		daily.setAt(at);
		// Without credentials the schedule cannot be changed.
		assertEquals(HttpStatus.UNAUTHORIZED,
				rest.exchange(SYNC + "/schedule", HttpMethod.PUT, new HttpEntity<>(daily), String.class).getStatusCode());
		try {
			admin().put(SYNC + "/schedule", daily);
			DirectorySyncSchedule stored = admin().getForObject(SYNC + "/schedule", DirectorySyncSchedule.class);
			assertTrue(stored.isEnabled());
			assertEquals(15, stored.getAt().getMinute());

			ZonedDateTime now = ZonedDateTime.now();
			// The next 03:15 in local time: today if still ahead, else tomorrow, so at 04:00 it is
			// 23 h 15 min = 1395 minutes away.
			ZonedDateTime next = now.withHour(3).withMinute(15).withSecond(0).withNano(0);
			if (!next.isAfter(now)) {
				next = next.plusDays(1);
			}
			ScheduledFuture<?> scheduled = (ScheduledFuture<?>) ReflectionTestUtils.getField(syncScheduler, "scheduledFuture");
			// The scheduler's pending run must be due within one minute of that delay, which shows
			// the stored schedule was handed to it.
			assertEquals(Duration.between(now, next).toMinutes(), scheduled.getDelay(TimeUnit.MINUTES), 1);
		} finally {
			// An empty schedule is stored afterwards, so no daily sync stays planned; the
			// scheduler then holds no pending run.
			admin().put(SYNC + "/schedule", new DirectorySyncSchedule());
		}
		assertNull(ReflectionTestUtils.getField(syncScheduler, "scheduledFuture"));
	}

	@Test
	void syncCopiesTheSourceUsersGroupsAndMembershipsIntoTheRepository() throws Exception {
		String id = addDirectory();
		try {
			// syncnow needs credentials.
			assertEquals(HttpStatus.UNAUTHORIZED, rest.getForEntity(SYNC + "/syncnow", String.class).getStatusCode());
			assertTrue(syncNow().getSuccessfull());
		} finally {
			removeDirectory(id);
		}
		// This is checked after the directory was removed: the synced user stays in the
		// repository.
		UserInfo alice = syncAuthService.findUserInfo("alice");
		// The repository DN has the form CN=…,OU=users,o=corp, while the source DN is kept as
		// foreignDn.
		assertEquals("CN=alice,OU=users,o=corp", alice.getDn());
		assertEquals("cn=alice,cn=users,o=corp", alice.getForeignDn());
		assertEquals("3cb32798c2a152daa0b116b666cac527", alice.getGuid());
		// Membership is compared as a set, so order does not matter.
		assertEquals(Set.of("CN=alice,OU=users,o=corp", "CN=bob,OU=users,o=corp"),
				new HashSet<>(ldapRepositoryService.getMembership("CN=staff,OU=groups,o=corp")));
	}

	@Test
	void summaryAndResultsTellWhatTheLastSyncDid() throws Exception {
		String id = addDirectory();
		// A direct connection to the source lets the test add and remove entries between syncs.
		LdapContext source = LdapHelper.getLdapContext("ldap://localhost:" + CorpDirectory.PORT, "cn=binder,o=corp", "binder-secret");
		try {
			// A first sync brings the repository level with the source, so the next results only
			// show Dave's changes.
			syncNow();
			BasicAttributes dave = new BasicAttributes(true);
			dave.put("objectClass", "inetOrgPerson");
			dave.put("sn", "Dean");
			// GUID is the guidAttribute that CorpDirectory sets for the server, so Dave needs one
			// to be synced.
			dave.put("GUID", new byte[] { 1, 2, 3, 4 });
			source.createSubcontext(DAVE, dave);
			// Adding Dave to staff makes the group count as modified in the next sync.
			source.modifyAttributes(STAFF, DirContext.ADD_ATTRIBUTE, new BasicAttributes("member", DAVE));
			SyncSummary added = syncNow();
			// Added users are listed by their source DN, while modified groups below use the
			// repository DN.
			assertEquals(List.of(DAVE), dns("/results/users/added"));
			assertEquals(List.of("CN=staff,OU=groups,o=corp"), dns("/results/groups/modified"));
			assertEquals(1, added.getUsers().getAdded());

			source.modifyAttributes(STAFF, DirContext.REMOVE_ATTRIBUTE, new BasicAttributes("member", DAVE));
			source.destroySubcontext(DAVE);
			SyncSummary deleted = syncNow();
			// The deleted user is listed by its repository DN.
			assertEquals(List.of("CN=dave,OU=users,o=corp"), dns("/results/users/deleted"));
			assertEquals(1, deleted.getUsers().getDeleted());
			assertEquals(1, deleted.getGroups().getModified());
			// The results of the last sync hold two entries, one for each change.
			assertEquals(2, dns("/results").size());
		} finally {
			removeDirectory(id);
			// The source context is closed in finally as well, after the server is removed.
			LdapHelper.closeLdapContext(source);
		}
	}

	@Test
	void syncedUserSignsInWithTheSourcePasswordAndRefreshesItsToken() throws Exception {
		String id = addDirectory();
		try {
			syncNow();
			// alice signs in with the password she has in the source directory.
			TestRestTemplate alice = rest.withBasicAuth("alice", "alice-secret");
			UserInfo user = alice.getForObject(SYNC + "/auth", UserInfo.class);
			assertEquals("cn=alice,cn=users,o=corp", user.getForeignDn());
			assertTrue(user.getConnectedSecure());
			assertEquals(HttpStatus.UNAUTHORIZED,
					rest.withBasicAuth("alice", "wrong").getForEntity(SYNC + "/auth", String.class).getStatusCode());
			HttpHeaders bearer = new HttpHeaders();
			// A bearer token that is no valid JWT is refused on both paths.
			bearer.setBearerAuth("x");
			for (String path : List.of("/auth", "/summary")) {
				assertEquals(HttpStatus.UNAUTHORIZED, rest.exchange(SYNC + path, HttpMethod.GET, new HttpEntity<>(bearer),
						String.class).getStatusCode());
			}

			// The token comes back in the jwt-token response header, not in the body.
			String token = alice.getForEntity(SYNC + "/auth/token", String.class).getHeaders().getFirst("jwt-token");
			ResponseEntity<String> refreshed = refresh(token);
			// The refreshed token names alice's repository DN.
			assertEquals("CN=alice,OU=users,o=corp",
					syncAuthService.getUserNameFromJwtToken(refreshed.getHeaders().getFirst("jwt-token")));
			// Appending a character breaks the token's signature, so the refresh is refused.
			assertEquals(HttpStatus.UNAUTHORIZED, refresh(token + "x").getStatusCode());
		} finally {
			removeDirectory(id);
		}
	}

	@Test
	void cardIdSignsInThroughTheCardAttributeOfTheDirectory() {
		String id = addDirectory();
		try {
			// No sync runs in this test: card 1002 leads to bob through the card id attribute
			// employeeNumber, and the answer holds his source DN.
			assertEquals("cn=bob,cn=users,o=corp", card("1002").getBody().getDn());
			// An unknown card id gives 401.
			assertEquals(HttpStatus.UNAUTHORIZED, card("9999").getStatusCode());
		} finally {
			removeDirectory(id);
		}
	}

	@Test
	void legacyDirectoryAndScheduleFilesAreImportedOnce() throws Exception {
		// The legacy files are written into the conf directory, where migrateData reads them.
		Path conf = Paths.get(AppConfigs.CONF_DIR_PATH);
		Path directories = conf.resolve("directory.json");
		Path schedule = conf.resolve("schedule.json");
		Path credentials = conf.resolve("credentials.dump");
		// Two entries: a full one with url and user context, and one with only a url without a
		// port.
		Files.writeString(directories, "{\"items\":[{\"id\":\"migrated\",\"url\":\"ldap://localhost:10390\","
				+ "\"username\":\"cn=binder,o=corp\",\"guid_attribute\":\"GUID\",\"user_contexts\":[{\"base_dn\":"
				+ "\"cn=users,o=corp\",\"filter\":\"(objectClass=inetOrgPerson)\",\"search_subtree\":true}]},"
				+ "{\"id\":\"default-port\",\"url\":\"ldap://localhost\"}]}");
		Files.writeString(schedule, "{\"schedule\":{\"enabled\":false,\"when\":\"daily\",\"at\":{\"hour\":4,\"minute\":5}}}");
		try {
			// without the credentials nothing is imported, and the files stay for the next start
			migrateConfiguration.migrateData();
			assertNull(directoryServerRepository.findById("migrated"));
			assertTrue(Files.exists(directories));

			byte[] password = CryptoUtils.encryptAES("binder-secret".getBytes());
			ByteArrayOutputStream dump = new ByteArrayOutputStream();
			// The dump pairs the id migrated with the AES-encrypted password, after a short
			// header.
			dump.write(new byte[] { 8, ':', (byte) password.length, ':' });
			dump.write("migrated=".getBytes());
			dump.write(password);
			Files.write(credentials, dump.toByteArray());
			// A second run with the credentials present imports everything.
			migrateConfiguration.migrateData();

			DirectoryServer migrated = directoryServerRepository.findById("migrated");
			assertEquals(CorpDirectory.PORT, migrated.getPort());
			// LdapConnectionConfig hands back the decrypted bind password.
			assertEquals("binder-secret", new LdapConnectionConfig(migrated).getCredentials());
			assertEquals("cn=users,o=corp", migrated.getUserContexts().get(0).getBaseDn());
			DirectoryServer defaultPort = directoryServerRepository.findById("default-port");
			// A url without a port gives host localhost and port 389, the default LDAP port.
			assertEquals("localhost", defaultPort.getHost());
			assertEquals(389, defaultPort.getPort());
			// Minute 5 from the schedule file is now what the API returns.
			assertEquals(5, admin().getForObject(SYNC + "/schedule", DirectorySyncSchedule.class).getAt().getMinute());
			// After a successful import all three files are gone, so a later start imports nothing
			// again.
			assertFalse(Files.exists(directories) || Files.exists(schedule) || Files.exists(credentials));
		} finally {
			// The imported servers and the files are removed and the schedule reset, so later
			// tests do not see them.
			directoryServerRepository.delete(directoryServerRepository.findById("migrated"));
			directoryServerRepository.delete(directoryServerRepository.findById("default-port"));
			for (Path file : List.of(directories, schedule, credentials)) {
				Files.deleteIfExists(file);
			}
			admin().put(SYNC + "/schedule", new DirectorySyncSchedule());
		}
	}

	@Test
	void syncPathsAreRefusedWhenSyncIsNotEnabled() {
		// on OES sync is off (LdapSyncConfig.isSyncEnabled)
		Object platform = ReflectionTestUtils.getField(appConfigs, "currentPlatform");
		// The platform field of the shared AppConfigs bean is set to OES.
		ReflectionTestUtils.setField(appConfigs, "currentPlatform", PlatformType.OES);
		try {
			assertEquals(HttpStatus.INTERNAL_SERVER_ERROR,
					admin().getForEntity(SYNC + "/schedule", String.class).getStatusCode());
		} finally {
			// The old platform is put back in finally, since the bean stays in use by the other
			// tests of the same context.
			ReflectionTestUtils.setField(appConfigs, "currentPlatform", platform);
		}
		// With the platform back, the same call succeeds.
		assertEquals(HttpStatus.OK, admin().getForEntity(SYNC + "/schedule", String.class).getStatusCode());
	}

	/**
	 * A new template with the admin's basic credentials on each call.
	 */
	private TestRestTemplate admin() {
		return rest.withBasicAuth("admin", "admin-secret");
	}

	private String addDirectory() {
		return CorpDirectory.add(admin());
	}

	private void removeDirectory(String id) {
		CorpDirectory.remove(admin(), id);
	}

	private SyncSummary syncNow() throws InterruptedException {
		return CorpDirectory.syncNow(admin());
	}

	/**
	 * Reads a results list and keeps the DN of each object, in the order the service gives.
	 */
	private List<String> dns(String results) {
		return Arrays.stream(admin().getForObject(SYNC + results, SyncObject[].class)).map(SyncObject::getDn).toList();
	}

	/**
	 * The token goes in a jwt-token request header, with no other authentication.
	 */
	private ResponseEntity<String> refresh(String token) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("jwt-token", token);
		return rest.exchange(SYNC + "/auth/token/refresh", HttpMethod.GET, new HttpEntity<>(headers), String.class);
	}

	/**
	 * Card sign-in sends only a CardId header, no basic credentials.
	 */
	private ResponseEntity<UserInfo> card(String cardId) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("CardId", cardId);
		return rest.exchange(SYNC + "/auth/card", HttpMethod.GET, new HttpEntity<>(headers), UserInfo.class);
	}
}
