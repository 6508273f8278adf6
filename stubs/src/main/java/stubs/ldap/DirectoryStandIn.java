/*
 * Stand-in for the directory (eDirectory / Active Directory): UnboundID's in-memory LDAP server,
 * with schema checking off so the product's own object classes and attributes are stored as sent.
 * Two servers of this machine: the local repository (directory.ldif, o=iPrintAppliance, and o=corp
 * where a sync puts its copies) and, on ports of its own, the source directory that a sync reads
 * (source-directory.ldif, o=corp).
 */
package stubs.ldap;

import java.io.InputStream;

import javax.net.ssl.SSLContext;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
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
}
