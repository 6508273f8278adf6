package com.norberen.service.iprint.auth.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norberen.service.iprint.auth.sync.persistence.model.AddDirectoryStatus;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryContext;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryServer;
import com.norberen.service.iprint.auth.sync.persistence.model.SyncSummary;

import java.util.List;

import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * The source directory stand-in (o=corp, stubs/src/main/resources/source-directory.ldif, a server of
 * its own) as a directory server to sync from, added, synced and removed through the running
 * service by the repository's proxy user (admin).
 */
public class CorpDirectory {

	public static final int PORT = 10390;
	private static final String SYNC = "/iprintauth/sync";

	public static DirectoryServer directoryServer(String password) {
		DirectoryServer server = new DirectoryServer();
		server.setHost("localhost");
		server.setPort(PORT);
		server.setUsername("cn=binder,o=corp");
		server.setPassword(password);
		server.setUsernameAttribute("cn");
		server.setGuidAttribute("GUID");
		server.setDirectoryType("ed");
		server.setCardIdAttributes(List.of("employeeNumber"));
		server.setUserContexts(List.of(context("cn=users,o=corp", "(objectClass=inetOrgPerson)")));
		server.setGroupContexts(List.of(context("cn=groups,o=corp", "(objectClass=groupOfNames)")));
		return server;
	}

	private static DirectoryContext context(String baseDn, String filter) {
		DirectoryContext context = new DirectoryContext();
		context.setBaseDn(baseDn);
		context.setFilter(filter);
		context.setSearchSubtree(true);
		return context;
	}

	public static String add(TestRestTemplate admin) {
		AddDirectoryStatus status = admin.postForObject(SYNC + "/directory", directoryServer("binder-secret"),
				AddDirectoryStatus.class);
		assertEquals(0, status.getStatus());
		return status.getServer().getId();
	}

	public static void remove(TestRestTemplate admin, String id) {
		admin.delete(SYNC + "/directory/" + id);
	}

	/**
	 * Starts a sync and waits until the summary shows it ended. The sync before may still be busy
	 * for a moment after its summary shows its end: then the start is asked for again.
	 */
	public static SyncSummary syncNow(TestRestTemplate admin) throws InterruptedException {
		SyncSummary before = admin.getForObject(SYNC + "/summary", SyncSummary.class);
		int lastSyncId = before == null ? 0 : before.getSyncId();
		String started = admin.getForObject(SYNC + "/syncnow", String.class);
		for (int i = 0; i < 50 && started.contains("busy"); i++) {
			Thread.sleep(100);
			started = admin.getForObject(SYNC + "/syncnow", String.class);
		}
		assertEquals("Sync started", started);
		for (int i = 0; i < 300; i++) {
			SyncSummary summary = admin.getForObject(SYNC + "/summary", SyncSummary.class);
			if (summary != null && summary.getSyncId() > lastSyncId && summary.getEndTime() != null) {
				return summary;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("The sync did not end in 30 s");
	}
}
