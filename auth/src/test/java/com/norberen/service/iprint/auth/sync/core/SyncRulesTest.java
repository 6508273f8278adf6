/*
 * Tests the user and group coordinators against a live directory served by CorpDirectory, with a
 * mocked RepositoryServiceManager whose answers read from and write to in-memory lists and maps.
 * Each test seeds repositoryUsers, repositoryGroups or repositoryMembers, wires a coordinator
 * through coordinator(), then calls init, loadObjects and doSync in that order. The test then
 * checks what was recorded in created, updated and deleted, or verified on the mock. One test
 * reads the directory directly through DirectoryAccess, and one checks that LdapSyncService is
 * still busy while its summary is recorded.
 */
package com.norberen.service.iprint.auth.sync.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.norberen.service.iprint.auth.common.util.CryptoUtils;
import com.norberen.service.iprint.auth.sync.CorpDirectory;
import com.norberen.service.iprint.auth.sync.common.ActionCallback;
import com.norberen.service.iprint.auth.sync.common.Group;
import com.norberen.service.iprint.auth.sync.common.LdapObject;
import com.norberen.service.iprint.auth.sync.config.LdapConnectionConfig;
import com.norberen.service.iprint.auth.sync.config.LdapScheduleConfig;
import com.norberen.service.iprint.auth.sync.config.LdapSyncConfig;
import com.norberen.service.iprint.auth.sync.ldap.DirectoryAccess;
import com.norberen.service.iprint.auth.sync.ldap.LdapAccessInfo;
import com.norberen.service.iprint.auth.sync.ldap.LdapSearch;
import com.norberen.service.iprint.auth.sync.ldap.SearchInfo;
import com.norberen.service.iprint.auth.sync.ldap.SyncConstants.AttributeKeys;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryServer;
import com.norberen.service.iprint.auth.sync.repository.AttributeSet;
import com.norberen.service.iprint.auth.sync.repository.LdapAttributeMapper;
import com.norberen.service.iprint.auth.sync.services.SyncResultsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.naming.directory.SearchResult;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules a sync follows, with the source directory stand-in (o=corp) as the source and a
 * repository that records what the coordinators ask of it.
 */
class SyncRulesTest {

	/**
	 * Source DNs use cn=users, while the expected repository local DNs use CN=...,OU=users. For
	 * example, ALICE is expected to become "CN=alice,OU=users,o=corp".
	 */
	private static final String ALICE = "cn=alice,cn=users,o=corp";
	private static final String BOB = "cn=bob,cn=users,o=corp";
	/**
	 * The GUID the source reports for ALICE; tests expect it in the businessCategory attribute and
	 * use it to match a repository user.
	 */
	private static final String ALICE_GUID = "3cb32798c2a152daa0b116b666cac527";

	private final RepositoryServiceManager repository = mock(RepositoryServiceManager.class);
	/**
	 * JUnit Jupiter creates a new test instance per method by default, so these lists and maps
	 * start empty in every test.
	 */
	private final List<LdapObject> repositoryUsers = new ArrayList<>();
	private final List<LdapObject> repositoryGroups = new ArrayList<>();
	/**
	 * Keyed by group local DN, with member local DNs as values; getMembership answers with an
	 * empty set for any group not seeded here.
	 */
	private final Map<String, Set<String>> repositoryMembers = new HashMap<>();
	/**
	 * Keyed by source DN, as the comparison with Set.of(ALICE, BOB) shows; each value is the
	 * attribute map handed to the repository.
	 */
	private final Map<Object, Map> created = new HashMap<>();
	private final Map<Object, Map> updated = new HashMap<>();
	private final Map<Object, Map> deleted = new HashMap<>();

	@BeforeEach
	void recordingRepository() {
		// A real mapper keeps attribute names and default mappings the same as in production, so
		// assertions can use names such as "uid" and "sn".
		LdapAttributeMapper mapper = new LdapAttributeMapper();
		when(repository.getDefaultUserAtributeMapping()).thenReturn(mapper.getDefaultUserAtributeMapping());
		when(repository.getDefaultGroupAtributeMapping()).thenReturn(mapper.getDefaultGroupAtributeMapping());
		when(repository.getAttributeName(any())).thenAnswer(call -> mapper.getAttributeName(call.getArgument(0)));
		when(repository.createAttributeSet()).thenAnswer(call -> new AttributeSet(mapper));
		// load replays each seeded object into the coordinator's callback, as if it had been read
		// from the repository.
		when(repository.findAllUsers(any())).thenAnswer(call -> load(call.getArgument(0), repositoryUsers));
		when(repository.findAllGroups(any())).thenAnswer(call -> load(call.getArgument(0), repositoryGroups));
		when(repository.getMembership(any())).thenAnswer(call -> repositoryMembers.getOrDefault(call.getArgument(0), Set.of()));
		// the coordinators clear the maps they hand over once the call returns
		when(repository.createMultipleUsers(any(), any())).thenAnswer(call -> record(created, call.getArgument(0)));
		when(repository.updateMultipleUsers(any(), any())).thenAnswer(call -> record(updated, call.getArgument(0)));
		// deleteMultipleObject returns nothing, so it is stubbed with doAnswer; the boolean from
		// record is ignored.
		doAnswer(call -> record(deleted, call.getArgument(0))).when(repository).deleteMultipleObject(any(), any());
		// Builds the returned Group from the local DN, GUID and foreign DN of the passed map, so
		// later membership calls can use the new group's local DN.
		when(repository.createGroup(any())).thenAnswer(call -> {
			Map group = call.getArgument(0);
			return new Group((String) group.get(AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN),
					(String) group.get(AttributeKeys.FIELD_PRINCIPAL_LDAPGUID), (String) group.get(AttributeKeys.FIELD_PRINCIPAL_FOREIGN_DN));
		});
	}

	@Test
	void newSourceUsersAreCreatedAndThoseGoneFromTheSourceDeleted() throws Exception {
		// This foreign DN names no entry in the source, so the sync is expected to delete this
		// user.
		repositoryUsers.add(new LdapObject("CN=gone,OU=users,o=corp", "00ff", "cn=gone,cn=users,o=corp", 1L));
		// a user of the repository's own, not synced from a source
		repositoryUsers.add(new LdapObject("cn=admin,o=iPrintAppliance", "0aaa", null, 0L));
		syncUsers();

		// Only source entries are created; the repository's own user, which has a null foreign DN,
		// is neither deleted nor updated.
		assertEquals(Set.of(ALICE, BOB), created.keySet());
		Map alice = created.get(ALICE);
		assertEquals("CN=alice,OU=users,o=corp", alice.get(AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN));
		assertEquals(ALICE_GUID, alice.get("businessCategory"));
		assertEquals("alice", alice.get("uid"));
		assertEquals("Archer", alice.get("sn"));
		// The container of a new user's local DN must exist, so it is created before or with the
		// users.
		verify(repository).createContainer("OU=users,o=corp");
		assertEquals(List.of("CN=gone,OU=users,o=corp"), localDns(deleted));
		assertTrue(updated.isEmpty());
	}

	@Test
	void aUserIsMatchedByItsGuidAndMovedWhereItsSourceDnNowPoints() throws Exception {
		// Same GUID as the source entry but an old source DN under cn=staff, so the match is made
		// by GUID and not by DN.
		repositoryUsers.add(new LdapObject("CN=alice,OU=staff,o=corp", ALICE_GUID, "cn=alice,cn=staff,o=corp", 1L));
		syncUsers();

		assertEquals(Set.of(BOB), created.keySet());
		assertTrue(deleted.isEmpty());
		assertEquals(1, updated.size());
		Map alice = updated.values().iterator().next();
		// The old location stays under ORG_LOCAL_DN, and the new one derived from the current
		// source DN goes under LOCAL_DN. The repository needs both to move the object.
		assertEquals("CN=alice,OU=staff,o=corp", alice.get(AttributeKeys.FIELD_PRINCIPAL_ORG_LOCAL_DN));
		assertEquals("CN=alice,OU=users,o=corp", alice.get(AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN));
		assertEquals(ALICE, alice.get("foreignDn"));
	}

	@Test
	void usersGoneFromTheSourceAreDisabledWhenUsersAreNotToBeDeleted() throws Exception {
		repositoryUsers.add(new LdapObject("CN=gone,OU=users,o=corp", "00ff", "cn=gone,cn=users,o=corp", 1L));
		// Built separately so its schedule config can be restubbed; the new stub replaces the
		// default one coordinator() set, and it is in place before init runs.
		UserCoordinator users = coordinator(new UserCoordinator());
		when(users.ldapSyncConfig.getLdapScheduleConfig()).thenReturn(new LdapScheduleConfig() {
			{
				userDelete = false;
			}
		});
		users.init();
		users.loadObjects();
		users.doSync();

		assertTrue(deleted.isEmpty());
		assertEquals(List.of("CN=gone,OU=users,o=corp"), localDns(updated));
		// With userDelete false, the missing user is sent as an update that sets loginDisabled to
		// the string "true", not as a delete.
		assertEquals("true", updated.values().iterator().next().get("loginDisabled"));
	}

	@Test
	void aSourceObjectMadeAgainUnderItsDnReplacesTheRepositoryObjectOfThatDn() throws Exception {
		// alice and staff were removed from the source and made again: same DNs, new GUIDs
		repositoryUsers.add(new LdapObject("CN=alice,OU=users,o=corp", "00aa", ALICE, 1L));
		// The repository entry has ALICE's DN but a different GUID, so the source entry is created
		// with DUPLICATE_DN pointing at that local DN, and nothing is deleted.
		syncUsers();

		assertEquals("CN=alice,OU=users,o=corp", created.get(ALICE).get(AttributeKeys.FIELD_PRINCIPAL_DUPLICATE_DN));
		assertTrue(deleted.isEmpty());

		repositoryGroups.add(new LdapObject("CN=staff,OU=groups,o=corp", "00bb", "cn=staff,cn=groups,o=corp", 0L));
		GroupCoordinator groups = coordinator(new GroupCoordinator());
		groups.init();
		groups.loadObjects();
		// An empty case-insensitive map gives the groups no synced users; this part checks only
		// duplicate handling of the group.
		groups.setDnUsers(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
		groups.doSync();

		verify(repository).createGroup(argThat(group -> "CN=staff,OU=groups,o=corp".equals(
				group.get(AttributeKeys.FIELD_PRINCIPAL_DUPLICATE_DN))));
		assertTrue(deleted.isEmpty());
	}

	@Test
	void entriesReadThroughAConnectionWithABaseDnKeepTheirOwnDn() throws Exception {
		DirectoryAccess source = new DirectoryAccess();
		// The URL carries base o=corp, so searches are relative to it.
		source.configure(new LdapAccessInfo("ldap://localhost:" + CorpDirectory.PORT + "/o=corp", "cn=binder,o=corp",
				"binder-secret"));
		// An empty search base means the connection's own base DN.
		LdapSearch search = source.search(new SearchInfo("", "(cn=alice)", true), null);
		try {
			Iterator<SearchResult> results = search.iterator();
			// getDn must return the full DN including o=corp, not the name relative to the
			// connection's base.
			assertEquals(ALICE, search.getDn(results.next()));
		} finally {
			// Closed in finally so the search is released even when an assertion fails.
			search.close();
		}
	}

	@Test
	void usersWhoseSourceDidNotChangeAreLeftAlone() throws Exception {
		syncUsers();
		for (Map.Entry<Object, Map> user : created.entrySet()) {
			Map values = user.getValue();
			// Feeds each created record back as a repository user with the same local DN, GUID,
			// source DN and foreignModifyTime. The second run should then find nothing changed.
			repositoryUsers.add(new LdapObject((String) values.get(AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN),
					(String) values.get("businessCategory"), (String) user.getKey(), (Long) values.get("foreignModifyTime")));
		}
		// Cleared so the assertions below see only what the second run created.
		created.clear();
		syncUsers();

		assertTrue(created.isEmpty());
		assertTrue(updated.isEmpty());
		assertTrue(deleted.isEmpty());
	}

	@Test
	void groupsAreCreatedDeletedAndGivenTheSourceMembership() throws Exception {
		// The GUID matches the source's staff group; the gone group is absent from the source and
		// is expected to be deleted.
		repositoryGroups.add(new LdapObject("CN=staff,OU=groups,o=corp", "95482f65ae0a5701aa88f0eb9aae1c3f",
				"cn=staff,cn=groups,o=corp", 0L));
		repositoryGroups.add(new LdapObject("CN=gone,OU=groups,o=corp", "00ff", "cn=gone,cn=groups,o=corp", 0L));
		repositoryMembers.put("CN=staff,OU=groups,o=corp", Set.of("CN=alice,OU=users,o=corp", "CN=carol,OU=users,o=corp"));
		Map<String, Object[]> syncedUsers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// Each row's fourth element is the repository local DN that appears in the expected
		// membership sets.
		syncedUsers.put(ALICE, new Object[] { "alice", 1L, false, "CN=alice,OU=users,o=corp", 0L, ALICE, ALICE_GUID, true });
		syncedUsers.put(BOB, new Object[] { "bob", 2L, false, "CN=bob,OU=users,o=corp", 0L, BOB, "a469", true });

		GroupCoordinator groups = coordinator(new GroupCoordinator());
		groups.init();
		groups.loadObjects();
		groups.setDnUsers(syncedUsers);
		groups.doSync();

		// The staff group in the source has members ALICE and BOB, and the repository has alice
		// and carol. The expected result adds bob, removes carol and leaves alice, who is in both.
		verify(repository).updateGroupMembership("CN=staff,OU=groups,o=corp", Set.of("CN=bob,OU=users,o=corp"),
				Set.of("CN=carol,OU=users,o=corp"));
		// The admins group exists only in the source, so it is created and then given its one
		// synced member.
		verify(repository).createGroup(argThat(group -> "CN=admins,OU=groups,o=corp".equals(group.get(AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN))));
		verify(repository).updateGroupMembership("CN=admins,OU=groups,o=corp", Set.of("CN=alice,OU=users,o=corp"), Set.of());
		assertEquals(List.of("CN=gone,OU=groups,o=corp"), localDns(deleted));
	}

	@Test
	void aSyncStaysBusyUntilItsSummaryIsRecorded() throws Exception {
		LdapSyncService service = new LdapSyncService();
		service.ldapSyncConfig = mock(LdapSyncConfig.class);
		when(service.ldapSyncConfig.isSyncEnabled()).thenReturn(true);
		service.repositoryServiceManager = repository;
		service.containerCoordinator = mock(ContainerCoordinator.class);
		service.userCoordinator = mock(UserCoordinator.class);
		service.groupCoordinator = mock(GroupCoordinator.class);
		service.ldapSyncResults = mock(LdapSyncResults.class);
		service.syncResultsService = mock(SyncResultsService.class);
		CompletableFuture<Boolean> busyWhileRecorded = new CompletableFuture<>();
		// Captures isSyncRunning at the moment the summary is recorded. sync may finish on another
		// thread, so the result goes through a future.
		doAnswer(call -> busyWhileRecorded.complete(service.isSyncRunning())).when(service.syncResultsService).stopRecording(true);

		service.sync();
		// True means the busy flag was still set when stopRecording(true) ran; the timeout keeps a
		// sync that never records from hanging the test.
		assertTrue(busyWhileRecorded.get(10, TimeUnit.SECONDS));
	}

	/**
	 * init, loadObjects and doSync must run in this order for each fresh coordinator.
	 */
	private void syncUsers() throws Exception {
		UserCoordinator users = coordinator(new UserCoordinator());
		users.init();
		users.loadObjects();
		users.doSync();
	}

	/**
	 * Wires a coordinator to the CorpDirectory source and the shared repository mock, with default
	 * schedule settings and a new LdapSyncResults for each call.
	 */
	private <C extends Coordinator> C coordinator(C coordinator) throws Exception {
		DirectoryServer source = CorpDirectory.directoryServer(null);
		// The bind password is stored encrypted with CryptoUtils.encryptAES, and it must match the
		// one the directory accepts for cn=binder.
		source.setEncryptedPassword(CryptoUtils.encryptAES("binder-secret".getBytes()));
		coordinator.ldapSyncConfig = mock(LdapSyncConfig.class);
		when(coordinator.ldapSyncConfig.getLdapScheduleConfig()).thenReturn(new LdapScheduleConfig());
		when(coordinator.ldapSyncConfig.getLdapConnectionConfigs()).thenReturn(List.of(new LdapConnectionConfig(source)));
		coordinator.repositoryServiceManager = repository;
		coordinator.containerCoordinator = new ContainerCoordinator();
		// The container coordinator shares the same repository mock, so createContainer can be
		// verified on it.
		coordinator.containerCoordinator.repositoryServiceManager = repository;
		coordinator.ldapSyncResults = new LdapSyncResults();
		coordinator.syncResultsService = mock(SyncResultsService.class);
		return coordinator;
	}

	/**
	 * Returns true as the result of the stubbed find methods.
	 */
	private static boolean load(ActionCallback callback, List<LdapObject> objects) {
		objects.forEach(callback::doAction);
		return true;
	}

	private static boolean record(Map<Object, Map> records, Map<Object, Map> objects) {
		records.putAll(objects);
		return true;
	}

	/**
	 * Order follows HashMap iteration, so the tests compare these lists only when they hold a
	 * single DN.
	 */
	private static List<Object> localDns(Map<Object, Map> objects) {
		return objects.values().stream().map(object -> object.get(AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN)).toList();
	}
}
