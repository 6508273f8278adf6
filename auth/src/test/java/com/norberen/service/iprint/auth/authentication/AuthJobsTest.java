/*
 * Drives the /iprintauth/auth endpoints of the running service. It covers sign-in, token
 * validation, access checks, and the reading and changing of printer ACLs. Each test first
 * configures the Azure side as admin through AadAuthControllerTest. The ACL tests change the lobby
 * and finance printers and restore them in finally blocks, so later tests see the original
 * entries. Requests carry either Basic credentials or a bearer token built by
 * AadAuthControllerTest.
 */
package com.norberen.service.iprint.auth.authentication;

import static com.norberen.service.iprint.auth.azure.AadAuthControllerTest.ALICE;
import static com.norberen.service.iprint.auth.azure.AadAuthControllerTest.BOB;
import static com.norberen.service.iprint.auth.azure.AadAuthControllerTest.bearer;
import static com.norberen.service.iprint.auth.azure.AadAuthControllerTest.userToken;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.norberen.service.iprint.auth.application.MainApplication;
import com.norberen.service.iprint.auth.authentication.repo.PrinterACLEntry;
import com.norberen.service.iprint.auth.authentication.repo.PrinterAccess;
import com.norberen.service.iprint.auth.azure.AadAuthControllerTest;
import com.norberen.service.iprint.auth.common.GlobalSettings;
import com.norberen.service.iprint.auth.sync.CorpDirectory;
import com.norberen.service.iprint.auth.sync.persistence.model.UserInfo;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The /iprintauth/auth jobs through the running auth service, against the stand-ins that run.sh
 * starts: the directory's printers lobby (ACL: group Print Operators) and finance (ACL: Alice),
 * Azure AD and Graph (Alice in IPRINT_ACCESS_GROUP, Bob not) and the issuer of LDAP tokens.
 */
@SpringBootTest(classes = MainApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AuthJobsTest {

	static final String AUTH = "/iprintauth/auth";
	static final String LOBBY = "ipp://localhost/ipp/lobby";
	static final String FINANCE = "ipp://localhost/ipp/finance";
	/**
	 * An ACL entry reads "AZURE#<id>#<display name>#iPrintPrinterUserRole". Answers to the
	 * management service append the object type, such as "#user" or "#group".
	 */
	static final String ROLE = "#iPrintPrinterUserRole";
	static final String ALICE_ENTRY = "AZURE#" + ALICE + "#Alice Adams" + ROLE;
	static final String OPERATORS_ENTRY = "AZURE#" + AadAuthControllerTest.PRINT_OPERATORS + "#Print Operators" + ROLE;

	@Autowired
	TestRestTemplate rest;

	TestRestTemplate admin;

	@BeforeEach
	void configure() {
		admin = rest.withBasicAuth("admin", "admin-secret");
		// Sets up the Azure configuration the token and access checks need. It runs again before
		// every test.
		AadAuthControllerTest.configure(admin);
	}

	@Test
	void loginTakesASyncedUserOrAnAzureToken() throws Exception {
		String id = CorpDirectory.add(admin);
		try {
			// The sync must finish before alice can sign in with her source password.
			CorpDirectory.syncNow(admin);
			UserInfo alice = rest.withBasicAuth("alice", "alice-secret").getForObject(AUTH + "/login", UserInfo.class);
			assertEquals("cn=alice,cn=users,o=corp", alice.getForeignDn());
			// The synced user's record reports that the source connection is secure.
			assertTrue(alice.getConnectedSecure());
			assertEquals(HttpStatus.UNAUTHORIZED, rest.withBasicAuth("alice", "wrong").getForEntity(AUTH + "/login", String.class).getStatusCode());
			// a user who binds only in the local directory is refused
			assertEquals(HttpStatus.UNAUTHORIZED, admin.getForEntity(AUTH + "/login", String.class).getStatusCode());
		} finally {
			CorpDirectory.remove(admin, id);
		}

		// Without Basic credentials, a bearer token for bob signs in through Azure, and the answer
		// carries his account id.
		assertEquals(BOB, rest.exchange(AUTH + "/login", HttpMethod.GET, bearer(userToken("bob@example.com")), Map.class).getBody().get("accountId"));
		assertEquals(HttpStatus.UNAUTHORIZED, rest.exchange(AUTH + "/login", HttpMethod.GET, bearer("no.such.token"), String.class).getStatusCode());
	}

	@Test
	void validateTokenAnswersTheClaimsOfAnAzureOrAnLdapToken() throws Exception {
		// read as the management service reads the reply: a map of strings
		Map<String, String> azure = validateToken(userToken("alice@example.com")).getBody();
		assertEquals(ALICE, azure.get("oid"));
		assertEquals("api://iprint-client", azure.get("aud"));
		// For an LDAP token the answer carries the signer's DN.
		String ldapToken = ldapToken("cn=admin,o=iPrintAppliance:admin-secret");
		assertEquals("cn=admin,o=iPrintAppliance", validateToken(ldapToken).getBody().get("dn"));

		String[] parts = ldapToken.split("\\.");
		// Drops the first character of the signature and appends a different one, keeping the
		// length. For example "Axy" becomes "xyB". Only the signature changes, so validation must
		// fail on the signature itself.
		String otherSignature = parts[0] + "." + parts[1] + "." + parts[2].substring(1) + (parts[2].charAt(0) == 'A' ? 'B' : 'A');
		// Refused in turn: a tampered signature, an LDAP-type token from an unknown provider, a
		// token from a foreign issuer, and text that is not a token. Each gives 401.
		for (String refused : new String[] { otherSignature, signedElsewhere(Map.of("authMechanism", "LDAP", "providerId", "other")),
				signedElsewhere(Map.of("iss", "https://issuer.example")), "no.such.token" }) {
			assertEquals(HttpStatus.UNAUTHORIZED, rest.exchange(AUTH + "/validateToken", HttpMethod.GET, bearer(refused), String.class).getStatusCode());
		}
	}

	@Test
	void checkUserAccessNeedsTheAccessGroup() throws Exception {
		// alice is in the access group, so the check answers "true". bob is not, so the answer is
		// 500 with ENTITLEMENT_CHECK_FAILED in the body.
		assertEquals("true", admin.getForObject(AUTH + "/checkUserAccess?userId=" + ALICE, String.class));
		ResponseEntity<String> bob = admin.getForEntity(AUTH + "/checkUserAccess?userId=" + BOB, String.class);
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, bob.getStatusCode());
		assertTrue(bob.getBody().contains("[ENTITLEMENT_CHECK_FAILED]"));
		// without a user id: the user of the token; a Basic token goes to the Basic service
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, rest.exchange(AUTH + "/checkUserAccess?userId=", HttpMethod.GET,
				bearer(userToken("bob@example.com")), String.class).getStatusCode());
		// With an empty userId and Basic credentials, the Basic service answers for the admin.
		assertEquals("true", admin.getForObject(AUTH + "/checkUserAccess?userId=", String.class));
	}

	@Test
	void checkPrinterAccessFollowsThePrinterACLs() throws Exception {
		// The unknown printer is left out, and the answer keeps the order of the request.
		assertEquals(List.of(LOBBY, FINANCE), printersOf(ALICE));
		// Bob is in Print Operators, but not in the access group
		assertEquals(List.of(), printersOf(BOB));
		HttpHeaders headers = bearer(userToken("alice@example.com")).getHeaders();
		// Without requestingUser, the user of the bearer token is checked.
		assertEquals(List.of(FINANCE), rest.postForObject(AUTH + "/checkPrinterAccess",
				new HttpEntity<>(Map.of("printerURIs", List.of(FINANCE)), headers), Map.class).get("printerURIs"));
	}

	@Test
	void printerACLIsReadAddedRemovedAndReplaced() {
		PrinterAccess read = admin.postForObject(AUTH + "/getPrinterACL", access(FINANCE), PrinterAccess.class);
		assertEquals("cn=finance,o=iPrintAppliance", read.getPrinterDN());
		// A plain read answers the entries without their object type.
		assertEquals(List.of(ALICE_ENTRY), entries(read));
		String bobEntry = "AZURE#" + BOB + "#Bob Brown" + ROLE + "#user";
		try {
			admin.put(AUTH + "/addPrinterACL", access(FINANCE, bobEntry));
			admin.put(AUTH + "/removePrinterACL", access(FINANCE, ALICE_ENTRY));
			// After the add and the remove, finance holds only bob, so alice keeps only the lobby
			// printer.
			assertEquals(List.of(bobEntry), aclForTheManagementService(FINANCE));
			assertEquals(List.of(LOBBY), printersOf(ALICE));
		} finally {
			// Restores finance to alice alone, whatever happened above.
			admin.put(AUTH + "/updatePrinterACL", access(FINANCE, ALICE_ENTRY + "#user"));
		}
		assertEquals(List.of(ALICE_ENTRY + "#user"), aclForTheManagementService(FINANCE));

		// An unknown printer URI gives 500 with "Printer not found". Wrong admin credentials give
		// 401.
		ResponseEntity<String> unknown = admin.postForEntity(AUTH + "/getPrinterACL", access("ipp://localhost/ipp/nowhere"), String.class);
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, unknown.getStatusCode());
		assertTrue(unknown.getBody().contains("Printer not found"));
		assertEquals(HttpStatus.UNAUTHORIZED, rest.withBasicAuth("admin", "wrong")
				.postForEntity(AUTH + "/getPrinterACL", access(FINANCE), String.class).getStatusCode());
	}

	@Test
	void aclChangesMatchEntriesByGuidAndRole() {
		String renamed = "AZURE#" + AadAuthControllerTest.PRINT_OPERATORS + "#Operators" + ROLE;
		String finance = "AZURE#" + AadAuthControllerTest.FINANCE + "#Finance" + ROLE;
		try {
			// add: an entry already there is left alone, one with a new display name replaces it
			assertEquals(List.of(), entries(change("/addPrinterACL", OPERATORS_ENTRY + "#group")));
			// The same id and role with a new display name replaces the stored entry, and the
			// reply lists the new one.
			assertEquals(List.of(renamed), entries(change("/addPrinterACL", renamed)));
			assertEquals(List.of(renamed), aclForTheManagementService(LOBBY));
			// remove: by guid and role, whatever the display name; an entry not there is no change
			assertEquals(List.of(), entries(change("/removePrinterACL", finance)));
			assertEquals(List.of(renamed), entries(change("/removePrinterACL", OPERATORS_ENTRY)));
			assertEquals(List.of(), aclForTheManagementService(LOBBY));
			// update: the printer keeps exactly the given entries
			change("/updatePrinterACL", finance, ALICE_ENTRY);
			// Sorted because the order of the stored entries is not fixed.
			assertEquals(List.of(ALICE_ENTRY, finance), aclForTheManagementService(LOBBY).stream().sorted().toList());
		} finally {
			// Puts the lobby back to its single operators group entry.
			change("/updatePrinterACL", OPERATORS_ENTRY + "#group");
		}
		assertEquals(List.of(OPERATORS_ENTRY + "#group"), aclForTheManagementService(LOBBY));
	}

	private ResponseEntity<HashMap<String, String>> validateToken(String token) {
		// The type reference makes the JSON reply come back as a map of strings.
		return rest.exchange(AUTH + "/validateToken", HttpMethod.GET, bearer(token), new ParameterizedTypeReference<HashMap<String, String>>() {});
	}

	/** A token of the LDAP token issuer stand-in for the Basic "user:password". */
	private static String ldapToken(String credentials) throws Exception {
		String reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("https://127.0.0.1/token"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body();
		// Pulls the value of access_token out of the JSON reply with a regex instead of a JSON
		// parser.
		return reply.replaceFirst(".*\"access_token\":\"([^\"]+)\".*", "$1");
	}

	/** A token with the claims, signed with a key no issuer publishes. */
	private static String signedElsewhere(Map<String, Object> claims) throws Exception {
		// Expires ten minutes ahead (600000 ms), so a refusal comes from the signer or the claims,
		// not from expiry.
		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().expirationTime(new Date(System.currentTimeMillis() + 600_000));
		claims.forEach(builder::claim);
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.HS256).type(JOSEObjectType.JWT).build(), builder.build());
		jwt.sign(new MACSigner(new byte[32]));
		return jwt.serialize();
	}

	@SuppressWarnings("unchecked")
	private List<String> printersOf(String user) {
		// The request always lists lobby, finance and a printer that does not exist. The answer
		// holds the printers the user may use, in request order.
		return (List<String>) admin.postForObject(AUTH + "/checkPrinterAccess",
				Map.of("requestingUser", user, "printerURIs", List.of(LOBBY, FINANCE, "ipp://localhost/ipp/nowhere")), Map.class).get("printerURIs");
	}

	private PrinterAccess change(String path, String... entries) {
		// Every ACL change in these tests targets the lobby printer.
		return admin.exchange(AUTH + path, HttpMethod.PUT, new HttpEntity<>(access(LOBBY, entries)), PrinterAccess.class).getBody();
	}

	/** The ACL as getPrinterACL answers the management service: with the entries' object types. */
	private List<String> aclForTheManagementService(String printerUri) {
		HttpHeaders headers = new HttpHeaders();
		// This User-Agent makes getPrinterACL add the object type to each entry.
		headers.set("User-Agent", GlobalSettings.USER_AGENT_IPRINT_MANAGEMENT_SERVICE);
		return entries(admin.postForObject(AUTH + "/getPrinterACL", new HttpEntity<>(access(printerUri), headers), PrinterAccess.class));
	}

	private static PrinterAccess access(String printerUri, String... entries) {
		// Builds each ACL entry by parsing its string form.
		return new PrinterAccess(printerUri, Arrays.stream(entries).map(PrinterACLEntry::new).toList());
	}

	private static List<String> entries(PrinterAccess access) {
		// Turns the entries back into strings, so that tests compare them with the same text they
		// sent.
		return access.getPrinterACLs().stream().map(PrinterACLEntry::toString).toList();
	}
}
