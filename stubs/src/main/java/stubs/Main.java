/*
 * Starts the stand-ins for the outside systems on this machine, in one process: the directory
 * (LDAP and LDAPS) and one HTTPS server on port 443 whose requests go to the stand-in of the host
 * they name (it listens on this machine's address and on the one of its second print server). See
 * the README for what each stands in for.
 *
 * System properties: stubs.keystore (PKCS12 file with the certificate the stand-ins serve) and
 * stubs.keystore.password.
 */
package stubs;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.azure.AzureStandIn;
import stubs.ldap.DirectoryStandIn;
import stubs.print.PrintServerStandIn;
import stubs.umc.UmcStandIn;

public class Main {
	public static final int HTTPS_PORT = 443;

	/** Handlers by the host name a request is sent to (without port); "" is the default. */
	private static final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		String keyStorePath = System.getProperty("stubs.keystore");
		char[] password = System.getProperty("stubs.keystore.password", "changeit").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStorePath)) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);

		DirectoryStandIn directory = DirectoryStandIn.start(sslContext);
		DirectoryStandIn.startSource(sslContext); // the source directory of a sync, a server of its own
		hosts.put("", new PrintServerStandIn(directory.getServer()));

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTPS_PORT), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.setExecutor(Executors.newCachedThreadPool());
		HttpContext root = server.createContext("/",
				exchange -> hosts.getOrDefault(PrintServerStandIn.host(exchange), hosts.get("")).handle(exchange));
		HttpHandler azure = AzureStandIn.handler(keyStore, password);
		hosts.put("login.microsoftonline.com", azure);
		hosts.put("graph.microsoft.com", azure);
		hosts.put("127.0.0.1", new UmcStandIn(directory.getServer()));
		server.start();
		// The second print server of this machine, on the address the hosts file gives its name
		HttpsServer second = HttpsServer.create(
				new InetSocketAddress(InetAddress.getByName(PrintServerStandIn.SECOND_SERVER), HTTPS_PORT), 50);
		second.setHttpsConfigurator(server.getHttpsConfigurator());
		second.setExecutor(server.getExecutor());
		second.createContext("/", root.getHandler());
		second.start();
		System.out.println("Stand-ins ready: LDAP " + DirectoryStandIn.LDAP_PORT + ", LDAPS "
				+ DirectoryStandIn.LDAPS_PORT + ", HTTPS " + HTTPS_PORT + " for " + hosts.keySet()
				+ " (" + directory.getClass().getSimpleName() + ")");
	}
}
