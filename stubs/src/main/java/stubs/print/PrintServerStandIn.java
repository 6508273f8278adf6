/*
 * Stand-in for the print server (its Print Manager, Driver Store, mobile server and licence
 * endpoints): one handler on the stand-ins' HTTPS server that keeps the server's state in memory.
 * It serves
 *   /iprint/v2/login                 HTTP Basic sign-in, checked against the directory stand-in
 *   /iprint/v2/printers              the printers, as the mobile server lists them
 *   /ipps/api/printer/list           the printers, as the Print Manager lists them (Basic)
 *   /iprint/license/license/expiry   the licence: always an expired trial
 *   /iprintauth/...                  passed on to the auth service, as the front web server does
 *   /iprintmanage/...                passed on to the management service over AJP (AjpForwarder)
 *   /iprint/sdk/{operation}          the operations of the SDK stand-in (PrintServerClient), Basic
 *   /ipp/{printer}                   a print job submitted to a printer (PrinterOperations), Basic
 *   /ids/{repository}                a driver uploaded to the Driver Store (DriverStoreOperations), Basic
 * It answers as this machine's servers localhost and SECOND_SERVER, each with a Driver Store of its own.
 * An SDK operation the stand-in does not carry out is refused as unsupported.
 */
package stubs.print;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.LDAPException;

import stubs.ldap.DirectoryStandIn;

public class PrintServerStandIn implements HttpHandler {
	public static final String AUTH_SERVICE = "http://localhost:10382";
	/** IPP status "operation not supported" (0x0501). */
	public static final int NOT_SUPPORTED = 0x0501;
	/** IPP status "not authenticated" (0x0402). */
	public static final int NOT_AUTHENTICATED = 0x0402;
	/** The Print Manager the appliance runs (its object is in the directory's seed). */
	public static final String DEFAULT_PRINT_MANAGER = "cn=print_manager,o=iPrintAppliance";
	/** The name of this machine's second print server (another address, see run.sh's hosts file). */
	public static final String SECOND_SERVER = "printserver2";
	/** The management service's AJP connector, which the front web server passes /iprintmanage/ to. */
	public static final int MANAGEMENT_AJP_PORT = 18093;

	/** One SDK operation: from the caller's DN, the request's Host and the arguments, the reply. */
	interface Operation {
		Object run(String caller, String host, JsonNode args) throws Refusal;
	}

	/** An operation refused with an IPP or library error code. */
	static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final int errorCode;
		final int httpStatus;

		Refusal(int httpStatus, int errorCode, String message) {
			super(message);
			this.httpStatus = httpStatus;
			this.errorCode = errorCode;
		}
	}

	private final InMemoryDirectoryServer directory;
	private final HttpClient http = HttpClient.newHttpClient();
	private final Map<String, Operation> operations = new ConcurrentHashMap<>();

	// The server's state
	/** Printers by name, each as the printer lists show it. */
	final Map<String, ObjectNode> printers = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
	/** The DN of the Print Manager running on this server, null when none runs. */
	volatile String runningPrintManager = DEFAULT_PRINT_MANAGER;
	private final PrinterOperations printerOperations;
	private final DriverStoreOperations driverStores;
	/** What the server holds when it starts (print-server.json). */
	final JsonNode seed;
	/** The Driver Store's driver profiles. */
	final List<JsonNode> driverProfiles;

	public PrintServerStandIn(InMemoryDirectoryServer directory) throws IOException {
		this.directory = directory;
		try (InputStream in = PrintServerStandIn.class.getResourceAsStream("/print-server.json")) {
			seed = PrintServerClient.MAPPER.readTree(in);
			driverProfiles = List.of(PrintServerClient.MAPPER.treeToValue(seed.get("driverProfiles"), JsonNode[].class));
		}
		operations.put("Profile.getDriverProfiles", this::getDriverProfiles);
		printerOperations = new PrinterOperations(this, directory);
		printerOperations.register(operations);
		driverStores = new DriverStoreOperations(this, directory);
		new ManagerOperations(this, directory, driverStores).register(operations);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/iprintauth/")) {
				passToAuthService(exchange);
			} else if (path.startsWith("/iprintmanage/")) {
				AjpForwarder.forward(exchange, MANAGEMENT_AJP_PORT);
			} else if (path.startsWith(PrintServerClient.PATH)) {
				runOperation(exchange, path.substring(PrintServerClient.PATH.length()));
			} else if (path.startsWith("/ipp/") && exchange.getRequestMethod().equals("POST")) {
				reply(exchange, 200, printerOperations.submit(authenticate(exchange), path,
						exchange.getRequestURI().getRawQuery(), exchange.getRequestBody().readAllBytes()));
			} else if (path.startsWith("/ids/") && exchange.getRequestMethod().equals("POST")) {
				authenticate(exchange);
				reply(exchange, 200, driverStores.upload(host(exchange), path, exchange.getRequestURI().getRawQuery(),
						exchange.getRequestBody().readAllBytes()));
			} else if (path.equals("/iprint/v2/login")) {
				reply(exchange, 200, PrintServerClient.MAPPER.createObjectNode().put("dn", authenticate(exchange)));
			} else if (path.equals("/iprint/v2/printers")) {
				reply(exchange, 200, printers.values());
			} else if (path.equals("/ipps/api/printer/list")) {
				authenticate(exchange);
				reply(exchange, 200, printers.values());
			} else if (path.equals("/iprint/license/license/expiry")) {
				reply(exchange, 200, PrintServerClient.MAPPER.createObjectNode().put("licenseType", "TRIAL")
						.put("evaluationEnabled", true).put("evaluationExpired", true).put("remainingDays", 0)
						.put("userAcceptedExpiry", false));
			} else {
				throw new Refusal(404, 1030, "No such resource: " + path);
			}
		} catch (Refusal refusal) {
			refuse(exchange, refusal);
		} catch (Exception ex) {
			refuse(exchange, new Refusal(500, 0, ex.toString()));
		} finally {
			exchange.close();
		}
	}

	private void runOperation(HttpExchange exchange, String name) throws Refusal, IOException {
		String caller = authenticate(exchange);
		Operation operation = operations.get(name);
		if (operation == null) {
			throw new Refusal(501, NOT_SUPPORTED, "The print server stand-in does not support " + name);
		}
		JsonNode args = PrintServerClient.MAPPER.readTree(exchange.getRequestBody().readAllBytes());
		reply(exchange, 200, operation.run(caller, host(exchange), args));
	}

	/** The server a request is sent to: the name in its Host header, without the port. */
	public static String host(HttpExchange exchange) {
		return Objects.requireNonNullElse(exchange.getRequestHeaders().getFirst("Host"), "localhost")
				.replaceFirst(":\\d+$", "").toLowerCase();
	}

	/**
	 * The DN of the HTTP Basic user, found by DN, cn or uid in the directory and bound with the
	 * password given.
	 */
	String authenticate(HttpExchange exchange) throws Refusal {
		try {
			return DirectoryStandIn.signIn(directory, exchange.getRequestHeaders().getFirst("Authorization"));
		} catch (LDAPException ex) {
			throw new Refusal(401, NOT_AUTHENTICATED, ex.getMessage());
		}
	}

	private void passToAuthService(HttpExchange exchange) throws IOException, InterruptedException {
		URI target = URI.create(AUTH_SERVICE + exchange.getRequestURI());
		HttpRequest.Builder request = HttpRequest.newBuilder(target).method(exchange.getRequestMethod(),
				HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes()));
		for (String name : new String[] { "Authorization", "Content-Type", "Accept", "User-Agent" }) {
			String value = exchange.getRequestHeaders().getFirst(name);
			if (value != null) {
				request.header(name, value);
			}
		}
		HttpResponse<byte[]> response;
		try {
			response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException ex) {
			refuse(exchange, new Refusal(502, 0, "The auth service could not be reached: " + ex));
			return;
		}
		response.headers().firstValue("Content-Type").ifPresent(type -> exchange.getResponseHeaders().set("Content-Type", type));
		byte[] body = response.body();
		exchange.sendResponseHeaders(response.statusCode(), body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	private static void refuse(HttpExchange exchange, Refusal refusal) throws IOException {
		reply(exchange, refusal.httpStatus, PrintServerClient.MAPPER.createObjectNode()
				.put("errorCode", refusal.errorCode).put("message", refusal.getMessage()));
	}

	private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] json = PrintServerClient.MAPPER.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, json.length);
		exchange.getResponseBody().write(json);
	}

	// Driver Store

	/**
	 * The driver profiles for one operating system ({name, cpu}), with the URI of each profile's
	 * resource on this server: ipps:// when secure, else https://.
	 */
	private Object getDriverProfiles(String caller, String host, JsonNode args) {
		JsonNode osType = args.path("osType");
		String wanted = osType.path("name").asText() + "_" + osType.path("cpu").asText();
		String scheme = args.path("secure").asBoolean() ? "ipps" : "https";
		ArrayNode profiles = PrintServerClient.MAPPER.createArrayNode();
		for (JsonNode profile : driverProfiles) {
			if (profile.path("osType").asText().equals(wanted)) {
				String name = profile.path("profileName").asText();
				ObjectNode entry = profiles.addObject();
				entry.set("resourceOS", osType);
				entry.put("profileName", name).put("driverName", profile.path("driverName").asText())
						.put("resourceURI", scheme + "://" + host + "/ids/" + profile.path("repository").asText() + "/"
								+ URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"))
						.put("printerModel", profile.path("printerModel").asText());
			}
		}
		return profiles;
	}
}
