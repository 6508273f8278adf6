/*
 * Client half of the print server stand-in. The SDK stand-in classes (com.novell.service.iPrint.*)
 * run in the services' JVMs and send each operation, as JSON, to the one stand-in print server
 * (PrintServerStandIn) at https://{host}/iprint/sdk/{operation}, with the caller's credentials as
 * HTTP Basic. The server keeps the state; a refused operation comes back as an IPPException with
 * the server's error code.
 */
package stubs.print;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;
import com.novell.service.iPrint.ipp.IPPException;
import com.novell.service.iPrint.shared.iPrintException;

public final class PrintServerClient {
	public static final String PATH = "/iprint/sdk/";

	/** Objects travel by their fields, so the SDK classes need no accessors for it. */
	public static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private PrintServerClient() {
	}

	/**
	 * Sends one operation about the IPP object at uri (ipp:// or https://) to the print server on
	 * its host; the uri goes along as the argument "uri".
	 */
	public static <T> T callUri(String uri, String user, String password, String userAgent, String operation,
			Class<T> resultType, Object... args) throws IPPException {
		return call(URI.create(uri).getHost(), user, password, userAgent, operation, resultType,
				prepend("uri", uri, args));
	}

	/**
	 * Sends one operation about the object named (name, value), e.g. ("printerName", "P1"), to the
	 * print server on host, with the credentials stored for host in the CredentialStore (none when
	 * nothing is stored); a failure becomes an iPrintException.
	 */
	public static <T> T callHost(String host, String operation, Class<T> resultType, String name, Object value,
			Object... args) throws iPrintException {
		Credential credential = CredentialStore.CREDENTIALSTORE.getCredentials(host);
		try {
			return call(host, credential == null ? null : credential.getUserName(),
					credential == null ? null : credential.getPassword(), null, operation, resultType,
					prepend(name, value, args));
		} catch (IPPException ex) {
			throw new iPrintException(ex);
		}
	}

	private static Object[] prepend(String name, Object value, Object[] args) {
		Object[] all = new Object[args.length + 2];
		all[0] = name;
		all[1] = value;
		System.arraycopy(args, 0, all, 2, args.length);
		return all;
	}

	/**
	 * Sends one operation to the print server on host. args are name, value pairs; the reply is
	 * converted to resultType (null when no result is wanted).
	 */
	public static <T> T call(String host, String user, String password, String userAgent, String operation,
			Class<T> resultType, Object... args) throws IPPException {
		Map<String, Object> body = new LinkedHashMap<>();
		for (int i = 0; i < args.length; i += 2) {
			body.put((String) args[i], args[i + 1]);
		}
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://" + host + PATH + operation))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body)));
			if (user != null) {
				String pair = user + ":" + (password == null ? "" : password);
				request.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
			}
			if (userAgent != null) {
				request.header("User-Agent", userAgent);
			}
			HttpResponse<byte[]> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			JsonNode reply = MAPPER.readTree(response.body());
			if (response.statusCode() != 200) {
				throw new IPPException(reply.path("errorCode").asInt(), reply.path("message").asText());
			}
			return resultType == null ? null : MAPPER.convertValue(reply, resultType);
		} catch (IOException | IllegalArgumentException ex) {
			throw new IPPException("The print server " + host + " could not be reached: " + ex, ex);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new IPPException("Interrupted while calling the print server " + host, ex);
		}
	}
}
