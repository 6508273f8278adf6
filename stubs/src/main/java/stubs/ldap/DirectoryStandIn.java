/*
 * Stand-in for the directory (eDirectory / Active Directory): UnboundID's in-memory LDAP server,
 * with schema checking off so the product's own object classes and attributes are stored as sent.
 * Two servers of this machine: the local repository (directory.ldif, o=iPrintAppliance, and o=corp
 * where a sync puts its copies) and, on ports of its own, the source directory that a sync reads
 * (source-directory.ldif, o=corp).
 */
package stubs.ldap;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldif.LDIFReader;

public class DirectoryStandIn {
	public static final int LDAP_PORT = 10389;
	public static final int LDAPS_PORT = 10636;
	public static final String[] BASE_DNS = { "o=iPrintAppliance", "o=corp" };
	public static final int SOURCE_LDAP_PORT = 10390;
	public static final int SOURCE_LDAPS_PORT = 10637;

	private final InMemoryDirectoryServer server;

	private DirectoryStandIn(InMemoryDirectoryServer server) {
		this.server = server;
	}

	/** The local repository. */
	public static DirectoryStandIn start(SSLContext sslContext) throws Exception {
		return start(sslContext, "/directory.ldif", LDAP_PORT, LDAPS_PORT, BASE_DNS);
	}

	/** The source directory of a sync. */
	public static DirectoryStandIn startSource(SSLContext sslContext) throws Exception {
		return start(sslContext, "/source-directory.ldif", SOURCE_LDAP_PORT, SOURCE_LDAPS_PORT, "o=corp");
	}

	private static DirectoryStandIn start(SSLContext sslContext, String ldif, int ldapPort, int ldapsPort,
			String... baseDns) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDns);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", ldapPort),
				InMemoryListenerConfig.createLDAPSConfig("LDAPS", null, ldapsPort,
						sslContext.getServerSocketFactory(), null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		try (InputStream in = DirectoryStandIn.class.getResourceAsStream(ldif);
				LDIFReader reader = new LDIFReader(in)) {
			server.importFromLDIF(true, reader);
		}
		server.startListening();
		return new DirectoryStandIn(server);
	}

	public InMemoryDirectoryServer getServer() {
		return server;
	}

	/**
	 * Signs in the user of an HTTP Basic Authorization header against the local repository: the user
	 * given as a DN, or found by cn or uid, bound with the password given. Returns the DN.
	 */
	public static String signIn(InMemoryDirectoryServer directory, String authorization) throws LDAPException {
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "Authorization required");
		}
		String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		String user = colon < 0 ? pair : pair.substring(0, colon);
		String password = colon < 0 ? "" : pair.substring(colon + 1);
		try {
			String dn = user.contains("=") ? user : findUser(directory, user);
			if (dn != null && !password.isEmpty()) {
				directory.bind(dn, password);
				return dn;
			}
		} catch (LDAPException ex) {
			throw new LDAPException(ex.getResultCode(), "Authorization failed for " + user + ": " + ex.getResultCode());
		}
		throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "Authorization failed for " + user);
	}

	private static String findUser(InMemoryDirectoryServer directory, String name) throws LDAPException {
		Filter filter = Filter.createORFilter(Filter.createEqualityFilter("cn", name),
				Filter.createEqualityFilter("uid", name));
		for (String base : BASE_DNS) {
			List<SearchResultEntry> found = directory.search(base, SearchScope.SUB, filter, "1.1").getSearchEntries();
			if (found.size() == 1) {
				return found.get(0).getDN();
			}
		}
		return null;
	}
}
