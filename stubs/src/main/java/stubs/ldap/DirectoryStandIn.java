/*
 * Stand-in for the directory (eDirectory / Active Directory): UnboundID's in-memory LDAP server,
 * with schema checking off so the product's own object classes and attributes are stored as sent,
 * seeded from directory.ldif (a local repository tree and a source tree for sync).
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

	private final InMemoryDirectoryServer server;

	private DirectoryStandIn(InMemoryDirectoryServer server) {
		this.server = server;
	}

	public static DirectoryStandIn start(SSLContext sslContext) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DNS);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", LDAP_PORT),
				InMemoryListenerConfig.createLDAPSConfig("LDAPS", null, LDAPS_PORT,
						sslContext.getServerSocketFactory(), null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		try (InputStream in = DirectoryStandIn.class.getResourceAsStream("/directory.ldif");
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
