package com.norberen.service.iprint.auth.sync;

import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryContext;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryServer;

import java.util.List;

/**
 * The source tree o=corp of the directory stand-in (stubs/src/main/resources/directory.ldif) as a
 * directory server to sync from.
 */
public class CorpDirectory {

	public static DirectoryServer directoryServer(String password) {
		DirectoryServer server = new DirectoryServer();
		server.setHost("localhost");
		server.setPort(10389);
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
}
