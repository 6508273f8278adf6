/*
 * Drives the running auth service on a random port, with TestRestTemplate for API calls and a JDK
 * HttpClient with cookies for the browser sign-in. Before each test the tenant TENANT is
 * registered again through the admin, so a test that deletes the configuration leaves none missing
 * for the next. The static helpers configure, bearer and userToken are public; userToken walks the
 * authorization code flow directly against the tenant's login endpoints to get a user's access
 * token. Responses are read as plain maps and lists and compared with the fixed object ids below.
 */
package com.norberen.service.iprint.auth.azure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norberen.service.iprint.auth.application.MainApplication;
import com.norberen.service.iprint.auth.azure.persistence.OAuth2AppRepository;
import com.norberen.service.iprint.auth.azure.persistence.model.OAuth2App;
import com.norberen.service.iprint.auth.common.util.CryptoUtils;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The /iprintauth/aad jobs through the running auth service, against the Azure AD and Graph
 * stand-in that run.sh starts (users Alice and Bob; groups Print Operators with both, Finance and
 * IPRINT_ACCESS_GROUP with Alice). Callers authenticate as the local directory's admin.
 */
@SpringBootTest(classes = MainApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class AadAuthControllerTest {

	/**
	 * Object ids the Graph endpoints return for these users and groups; the tests compare response
	 * ids with them.
	 */
	public static final String ALICE = "0b9e3c52-0001-4d7a-8f21-6c4e9a1b0001";
	public static final String BOB = "0b9e3c52-0002-4d7a-8f21-6c4e9a1b0002";
	public static final String PRINT_OPERATORS = "6a0d6f4e-0001-4c1e-9d3a-2f5b8e7c0001";
	public static final String FINANCE = "6a0d6f4e-0002-4c1e-9d3a-2f5b8e7c0002";
	// A tenant of its own for each run, so no token cached by an earlier run is reused.
	public static final String TENANT = UUID.randomUUID().toString();
	/**
	 * The client secret stored by configure and also sent as client_secret in the token request of
	 * userToken.
	 */
	public static final String SECRET = "client-secret";

	@Autowired
	TestRestTemplate rest;

	@Autowired
	OAuth2AppRepository oAuth2AppRepository;

	/**
	 * The random port the service listens on, needed for the absolute URIs of the HttpClient
	 * sign-in.
	 */
	@LocalServerPort
	int port;

	TestRestTemplate admin;

	@BeforeEach
	void configure() {
		// Every call through admin carries the basic credentials of the local directory's admin.
		admin = rest.withBasicAuth("admin", "admin-secret");
		// Registering again before each test brings back the configuration that
		// configurationIsStoredWithItsSecretEncrypted deletes.
		configure(admin);
	}

	/** Stores the app registration of the tenant TENANT. */
	public static void configure(TestRestTemplate admin) {
		OAuth2App app = new OAuth2App();
		app.setTenantId(TENANT);
		app.setClientId("iprint-client");
		app.setClientSecret(SECRET);
		// Each test posts the same tenant again, and each time the answer must be 200, so a
		// repeated registration is accepted.
		assertEquals(HttpStatus.OK, admin.postForEntity("/iprintauth/aad/configuration", app, OAuth2App.class).getStatusCode());
	}

	@Test
	void configurationIsStoredWithItsSecretEncrypted() throws Exception {
		// Without credentials the configuration is not readable.
		assertEquals(HttpStatus.UNAUTHORIZED, rest.getForEntity("/iprintauth/aad/configuration", String.class).getStatusCode());
		OAuth2App app = admin.getForObject("/iprintauth/aad/configuration", OAuth2App.class);
		assertEquals(TENANT, app.getTenantId());
		// The API hands back the secret in plain form, while the stored copy checked below is
		// encrypted.
		assertEquals(SECRET, app.getClientSecret());
		// configure never sets a redirect URI, so the service fills this one in.
		assertEquals("http://localhost/iprintauth/aad/auth", app.getRedirectUri());

		app.setClientSecret("new-secret");
		// The PUT by id replaces the record read above; its id came from that GET.
		admin.put("/iprintauth/aad/configuration/" + app.getId(), app);
		assertEquals("new-secret", admin.getForObject("/iprintauth/aad/configuration/" + app.getId(), OAuth2App.class).getClientSecret());
		// Reading the repository directly shows the value at rest, which must differ from the
		// plain secret and still decrypt back to it with CryptoUtils.
		String stored = oAuth2AppRepository.findById(app.getId()).getClientSecret();
		assertNotEquals("new-secret", stored);
		assertEquals("new-secret", CryptoUtils.decrypt(stored));

		admin.delete("/iprintauth/aad/configuration/" + app.getId());
		// After deletion a GET by id has an empty body, which is read as null.
		assertNull(admin.getForObject("/iprintauth/aad/configuration/" + app.getId(), OAuth2App.class));
		// With no configuration left, a Graph query fails with 500.
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, admin.getForEntity("/iprintauth/aad/users?showAll=true", String.class).getStatusCode());
	}

	@Test
	void signsInThroughAzureAdAndOut() throws Exception {
		CookieManager cookies = new CookieManager();
		// Both clients share one CookieManager, so the session cookie set during the redirected
		// login is also sent by noRedirects.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.ALWAYS).build();
		HttpClient noRedirects = HttpClient.newBuilder().cookieHandler(cookies).build();
		URI login = URI.create("http://localhost:" + port + "/iprintauth/aad/login");

		// Following every redirect, the login goes out to the authorize endpoint and back to the
		// service, which answers with Alice's account as JSON.
		HttpResponse<String> signedIn = browser.send(HttpRequest.newBuilder(login).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, signedIn.statusCode());
		assertTrue(signedIn.body().contains("\"accountId\":\"" + ALICE + "\""), signedIn.body());
		assertTrue(signedIn.body().contains("\"tenantId\":\"" + TENANT + "\""), signedIn.body());
		// The session now holds the sign-in.
		assertEquals(200, noRedirects.send(HttpRequest.newBuilder(login).build(), HttpResponse.BodyHandlers.ofString()).statusCode());

		// Logout redirects to the common Microsoft logout endpoint; the client follows it, so
		// signedOut.uri() is that final URL.
		HttpResponse<String> signedOut = browser.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/iprintauth/aad/logout")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals("https://login.microsoftonline.com/common/oauth2/v2.0/logout", signedOut.uri().toString());
		// A login after logout without following redirects answers 302 to the tenant's authorize
		// endpoint, so the session no longer holds the sign-in.
		HttpResponse<String> again = noRedirects.send(HttpRequest.newBuilder(login).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(302, again.statusCode());
		assertTrue(again.headers().firstValue("Location").get().startsWith("https://login.microsoftonline.com/" + TENANT + "/oauth2/v2.0/authorize?"));
	}

	@Test
	void validatesTokensOfTheTenant() throws Exception {
		// A real access token for Bob from userToken, sent as a Bearer header.
		String token = userToken("bob@example.com");
		ResponseEntity<Map> valid = rest.exchange("/iprintauth/aad/validateToken", HttpMethod.GET, bearer(token), Map.class);
		assertEquals(HttpStatus.OK, valid.getStatusCode());
		assertEquals(BOB, valid.getBody().get("accountId"));
		assertEquals("bob@example.com", valid.getBody().get("username"));

		String[] parts = token.split("\\.");
		// Changes the payload character at index 20 to A, or to B when it already is A, so the
		// payload always differs while the signature stays; a payload with e there gets A.
		String tampered = parts[0] + "." + parts[1].substring(0, 20) + (parts[1].charAt(20) == 'A' ? 'B' : 'A') + parts[1].substring(21) + "." + parts[2];
		assertEquals(HttpStatus.UNAUTHORIZED, rest.exchange("/iprintauth/aad/validateToken", HttpMethod.GET, bearer(tampered), String.class).getStatusCode());
		// A request with no Authorization header at all is refused the same way.
		assertEquals(HttpStatus.UNAUTHORIZED, rest.getForEntity("/iprintauth/aad/validateToken", String.class).getStatusCode());
	}

	@Test
	void findsUsersAndGroups() throws Exception {
		List<Map<String, Object>> users = admin.getForObject("/iprintauth/aad/users?filter=b", List.class);
		assertEquals(1, users.size());
		assertEquals("Bob Brown", users.get(0).get("displayName"));
		// showAll=true lists all three groups without any filter.
		assertEquals(3, admin.getForObject("/iprintauth/aad/groups?showAll=true", List.class).size());
		// The display name is matched regardless of case: finance finds the group Finance.
		assertEquals(FINANCE, admin.getForObject("/iprintauth/aad/groups/getByDisplayName?displayName=finance", Map.class).get("id"));

		// An empty filter is answered with 500 and the message checked below, not with an empty
		// list.
		ResponseEntity<String> noFilter = admin.getForEntity("/iprintauth/aad/groups?filter=", String.class);
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, noFilter.getStatusCode());
		assertTrue(noFilter.getBody().contains("\"filter\" is null or empty"));
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR,
				admin.getForEntity("/iprintauth/aad/groups/getByDisplayName?displayName=", String.class).getStatusCode());
		// On behalf of a user whose token the request carries.
		assertEquals(HttpStatus.OK, rest.exchange("/iprintauth/aad/users?filter=Alice", HttpMethod.GET,
				bearer(userToken("alice@example.com")), String.class).getStatusCode());
	}

	@Test
	void getsObjectsByIds() {
		// Ids in the query are split at commas, a space after the comma is accepted, and results
		// come back in the order asked: the user first, then the group.
		List<Map<String, Object>> byQuery = admin.getForObject("/iprintauth/aad/objectsByIds?Ids=" + ALICE + ", " + FINANCE, List.class);
		assertEquals("#microsoft.graph.user", byQuery.get(0).get("@odata.type"));
		assertEquals("Finance", byQuery.get(1).get("displayName"));
		// The same lookup also takes a JSON body with an Ids list.
		List<Map<String, Object>> byBody = admin.postForObject("/iprintauth/aad/objectsByIds", Map.of("Ids", List.of(BOB)), List.class);
		assertEquals("bob@example.com", byBody.get(0).get("userPrincipalName"));
	}

	@Test
	void checksMemberGroups() {
		// Only those of the asked groups that the user belongs to come back: Bob is in Print
		// Operators but not in Finance.
		assertEquals(List.of(PRINT_OPERATORS),
				admin.getForObject("/iprintauth/aad/checkMemberGroups?userId=" + BOB + "&groupIds=" + PRINT_OPERATORS + "," + FINANCE, List.class));
		// The POST form takes userId and groupIds in a JSON body; Alice is in Finance.
		assertEquals(List.of(FINANCE), admin.postForObject("/iprintauth/aad/checkMemberGroups",
				Map.of("userId", ALICE, "groupIds", List.of(FINANCE)), List.class));
	}

	/**
	 * Wraps a token in an Authorization: Bearer header with no body, for exchange calls.
	 */
	public static HttpEntity<Void> bearer(String token) {
		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(token);
		return new HttpEntity<>(headers);
	}

	/** An access token for the user from the stand-in, by the authorization code flow. */
	public static String userToken(String user) throws Exception {
		String authority = "https://login.microsoftonline.com/" + TENANT + "/oauth2/v2.0/";
		HttpClient client = HttpClient.newHttpClient();
		// A client from newHttpClient follows no redirects, so the code is read from the Location
		// header of the authorize answer.
		String location = client.send(HttpRequest.newBuilder(URI.create(authority + "authorize?response_type=code&client_id=iprint-client"
				+ "&redirect_uri=http://localhost/cb&scope=openid+api://iprint-client/access&login_hint=" + user)).build(),
				HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").get();
		String form = "grant_type=authorization_code&client_id=iprint-client&client_secret=" + SECRET
				+ "&redirect_uri=http://localhost/cb&code=" + location.substring(location.indexOf("code=") + 5);
		String reply = client.send(HttpRequest.newBuilder(URI.create(authority + "token"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		// The access token is cut from the JSON reply with a regex; if the reply has no
		// access_token the whole reply comes back unchanged.
		return reply.replaceFirst(".*\"access_token\":\"([^\"]+)\".*", "$1");
	}
}
