/*
 * Stand-in for Azure AD (login.microsoftonline.com) and Microsoft Graph (graph.microsoft.com), a
 * sign-in service: it answers what msal4j and the auth service ask of them, over the few users and
 * groups it holds, for any tenant named in the path. It signs its tokens (RS256) with the key of
 * the certificate the stand-ins serve, so the tokens stay valid across restarts while that key
 * store stays, and publishes that key in its key sets.
 *
 * Login: instance discovery, the key sets, authorize (signs in the user named by login_hint, else
 * the first one, without a login page, and redirects back with a code), the token endpoint
 * (client_credentials, authorization_code, refresh_token, jwt-bearer on behalf of a user; any
 * client id with a non-empty secret) and logout. Graph (v1.0, with one of its access tokens):
 * users and groups with $filter (startswith and eq, joined by "or"), directoryObjects/getByIds and
 * users/{id}/checkMemberGroups.
 */
package stubs.azure;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.JSONArrayUtils;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Answers as Azure AD sign-in and Microsoft Graph over a fixed in-memory directory of three groups
 * and two users. A request goes to Graph when its Host header starts with "graph.", and to the
 * sign-in endpoints otherwise. authorize stores a Grant under a code that can be used once. token
 * turns a code, a refresh token or a verified access token back into a Grant and signs new tokens
 * with the key-store key. graph accepts only unexpired tokens signed with that key whose audience
 * is Graph. Codes and refresh tokens are kept only in memory, so a restart drops them.
 */
public class AzureStandIn implements HttpHandler {
	public static final String LOGIN_HOST = "https://login.microsoftonline.com/";
	public static final String GRAPH_RESOURCE = "https://graph.microsoft.com";
	private static final int TOKEN_LIFETIME = 3600;
	private static final Pattern TENANT_PATH = Pattern.compile("/([^/]+)/oauth2/v2\\.0/(authorize|token|logout)");
	private static final Pattern FILTER = Pattern.compile(
			"(?i)startswith\\((\\w+),\\s*'((?:[^']|'')*)'\\)|(\\w+) eq '((?:[^']|'')*)'");

	private record DirectoryObject(String type, String id, String displayName, String userPrincipalName, Set<String> memberOf) {
		Map<String, Object> json() {
			Map<String, Object> json = new LinkedHashMap<>();
			json.put("@odata.type", "#microsoft.graph." + type);
			json.put("id", id);
			json.put("displayName", displayName);
			if (userPrincipalName != null) {
				json.put("userPrincipalName", userPrincipalName);
				json.put("mail", userPrincipalName);
			}
			return json;
		}
	}

	/** What a code or refresh token was granted for. */
	private record Grant(String tenant, String clientId, DirectoryObject user, String scope, String nonce, String redirectUri) {
	}

	private static final Map<String, DirectoryObject> DIRECTORY = new LinkedHashMap<>();
	static {
		add(new DirectoryObject("group", "6a0d6f4e-0001-4c1e-9d3a-2f5b8e7c0001", "Print Operators", null, Set.of()));
		add(new DirectoryObject("group", "6a0d6f4e-0002-4c1e-9d3a-2f5b8e7c0002", "Finance", null, Set.of()));
		add(new DirectoryObject("group", "6a0d6f4e-0003-4c1e-9d3a-2f5b8e7c0003", "IPRINT_ACCESS_GROUP", null, Set.of()));
		add(new DirectoryObject("user", "0b9e3c52-0001-4d7a-8f21-6c4e9a1b0001", "Alice Adams", "alice@example.com",
				Set.of("6a0d6f4e-0001-4c1e-9d3a-2f5b8e7c0001", "6a0d6f4e-0002-4c1e-9d3a-2f5b8e7c0002", "6a0d6f4e-0003-4c1e-9d3a-2f5b8e7c0003")));
		add(new DirectoryObject("user", "0b9e3c52-0002-4d7a-8f21-6c4e9a1b0002", "Bob Brown", "bob@example.com",
				Set.of("6a0d6f4e-0001-4c1e-9d3a-2f5b8e7c0001")));
	}

	private static void add(DirectoryObject object) {
		DIRECTORY.put(object.id(), object);
	}


	private final RSAKey signingKey;
	private final Map<String, Grant> codes = new ConcurrentHashMap<>();
	private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();

	private AzureStandIn(RSAKey signingKey) {
		this.signingKey = signingKey;
	}

	/** The handler for both hosts, signing with the first key of the key store. */
	public static HttpHandler handler(KeyStore keyStore, char[] password) throws Exception {
		String alias = keyStore.aliases().nextElement();
		RSAPublicKey publicKey = (RSAPublicKey) keyStore.getCertificate(alias).getPublicKey();
		return new AzureStandIn(new RSAKey.Builder(publicKey)
				.privateKey((RSAPrivateKey) keyStore.getKey(alias, password))
				.algorithm(JWSAlgorithm.RS256).keyIDFromThumbprint().build());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (exchange.getRequestHeaders().getFirst("Host").startsWith("graph.")) {
				graph(exchange);
			} else {
				login(exchange);
			}
		} catch (Exception ex) {
			send(exchange, 500, error("server_error", String.valueOf(ex)));
		}
	}

	// Azure AD

	private void login(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parameters(exchange);
		Matcher tenantPath = TENANT_PATH.matcher(path);
		if (path.equals("/common/discovery/instance")) {
			send(exchange, 200, Map.of("tenant_discovery_endpoint",
					LOGIN_HOST + "common/v2.0/.well-known/openid-configuration", "api-version", "1.1",
					"metadata", List.of(Map.of("preferred_network", "login.microsoftonline.com",
							"preferred_cache", "login.microsoftonline.com", "aliases", List.of("login.microsoftonline.com")))));
		} else if (path.endsWith("/keys")) {
			send(exchange, 200, new JWKSet(signingKey.toPublicJWK()).toJSONObject());
		} else if (!tenantPath.matches()) {
			send(exchange, 404, error("invalid_request", "No such endpoint: " + path));
		} else if (tenantPath.group(2).equals("authorize")) {
			authorize(exchange, tenantPath.group(1), params);
		} else if (tenantPath.group(2).equals("token")) {
			token(exchange, tenantPath.group(1), params);
		} else if (params.containsKey("post_logout_redirect_uri")) {
			redirect(exchange, params.get("post_logout_redirect_uri"));
		} else {
			byte[] page = "Signed out.".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		}
	}

	private void authorize(HttpExchange exchange, String tenant, Map<String, String> params) throws IOException {
		String redirectUri = params.get("redirect_uri");
		if (redirectUri == null || params.get("client_id") == null || !"code".equals(params.get("response_type"))) {
			send(exchange, 400, error("invalid_request", "client_id, redirect_uri and response_type=code are required"));
			return;
		}
		// Picks the user with no sign-in page or password: the first user with a principal name
		// when login_hint is absent. Azure AD instead asks the user to sign in.
		DirectoryObject user = DIRECTORY.values().stream()
				.filter(object -> object.userPrincipalName() != null)
				.filter(object -> params.get("login_hint") == null || object.userPrincipalName().equalsIgnoreCase(params.get("login_hint")))
				.findFirst().orElse(null);
		String query;
		if (user == null) {
			query = "error=invalid_grant&error_description=" + encode("No such user: " + params.get("login_hint"));
		} else {
			String code = UUID.randomUUID().toString();
			codes.put(code, new Grant(tenant, params.get("client_id"), user, params.get("scope"), params.get("nonce"), redirectUri));
			query = "code=" + code;
		}
		redirect(exchange, redirectUri + (redirectUri.contains("?") ? "&" : "?") + query
				+ (params.get("state") == null ? "" : "&state=" + encode(params.get("state"))));
	}

	private void token(HttpExchange exchange, String tenant, Map<String, String> params) throws Exception {
		String clientId = params.get("client_id");
		String grantType = String.valueOf(params.get("grant_type"));
		// Accepts any client id with any non-empty secret, where Azure AD checks both against a
		// registered application.
		if (clientId == null || params.get("client_secret") == null || params.get("client_secret").isEmpty()) {
			send(exchange, 401, error("invalid_client", "client_id and client_secret are required"));
			return;
		}
		String scope = params.get("scope");
		Grant grant;
		switch (grantType) {
		case "client_credentials":
			Map<String, Object> reply = new LinkedHashMap<>();
			reply.put("token_type", "Bearer");
			reply.put("expires_in", TOKEN_LIFETIME);
			reply.put("ext_expires_in", TOKEN_LIFETIME);
			reply.put("access_token", sign(claims(tenant, resource(scope))
					.claim("oid", clientId).subject(clientId).claim("azp", clientId).build()));
			send(exchange, 200, reply);
			return;
		case "authorization_code":
			grant = codes.remove(String.valueOf(params.get("code")));
			if (grant != null && !(grant.clientId().equals(clientId) && grant.redirectUri().equals(params.get("redirect_uri")))) {
				send(exchange, 400, error("invalid_grant", "The redirect_uri or client does not match the authorization request"));
				return;
			}
			break;
		case "refresh_token":
			grant = refreshTokens.get(String.valueOf(params.get("refresh_token")));
			break;
		case "urn:ietf:params:oauth:grant-type:jwt-bearer":
			grant = onBehalfOf(tenant, clientId, params.get("assertion"));
			break;
		default:
			send(exchange, 400, error("unsupported_grant_type", "Unsupported grant_type " + grantType));
			return;
		}
		if (grant == null) {
			send(exchange, 400, error("invalid_grant", "The code, refresh token or assertion is not valid"));
			return;
		}
		if (scope == null || grantType.equals("authorization_code")) {
			scope = grant.scope();
		}
		send(exchange, 200, userTokens(new Grant(tenant, clientId, grant.user(), scope, grant.nonce(), grant.redirectUri())));
	}

	/** The user of a valid access token that this stand-in issued to a user. */
	private Grant onBehalfOf(String tenant, String clientId, String assertion) {
		// The assertion's audience is not checked here, whereas Azure AD's on-behalf-of flow
		// requires the assertion to have been issued to the calling client.
		JWTClaimsSet claims = verify(assertion, null);
		DirectoryObject user = claims == null ? null : DIRECTORY.get(String.valueOf(claims.getClaim("oid")));
		return user == null || user.userPrincipalName() == null ? null : new Grant(tenant, clientId, user, null, null, null);
	}

	private Map<String, Object> userTokens(Grant grant) throws Exception {
		DirectoryObject user = grant.user();
		String scope = grant.scope() == null ? "openid profile offline_access" : grant.scope();
		List<String> scopes = new ArrayList<>();
		for (String name : scope.split(" +")) {
			name = name.substring(name.lastIndexOf('/') + 1);
			if (!name.isEmpty() && !name.equals("offline_access") && !name.equals(".default")) {
				scopes.add(name);
			}
		}
		JWTClaimsSet.Builder access = claims(grant.tenant(), resource(scope)).subject(user.id()).claim("oid", user.id())
				.claim("name", user.displayName()).claim("preferred_username", user.userPrincipalName())
				.claim("azp", grant.clientId());
		if (!scopes.isEmpty()) {
			access.claim("scp", String.join(" ", scopes));
		}
		JWTClaimsSet.Builder id = claims(grant.tenant(), grant.clientId()).subject(user.id()).claim("oid", user.id())
				.claim("name", user.displayName()).claim("preferred_username", user.userPrincipalName());
		if (grant.nonce() != null) {
			id.claim("nonce", grant.nonce());
		}
		String refreshToken = UUID.randomUUID().toString();
		refreshTokens.put(refreshToken, grant);

		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("token_type", "Bearer");
		reply.put("scope", scope);
		reply.put("expires_in", TOKEN_LIFETIME);
		reply.put("ext_expires_in", TOKEN_LIFETIME);
		reply.put("access_token", sign(access.build()));
		reply.put("refresh_token", refreshToken);
		reply.put("id_token", sign(id.build()));
		reply.put("client_info", Base64.getUrlEncoder().withoutPadding().encodeToString(JSONObjectUtils.toJSONString(
				Map.of("uid", user.id(), "utid", grant.tenant())).getBytes(StandardCharsets.UTF_8)));
		return reply;
	}

	/** The resource of the first scope that names one ("https://graph.microsoft.com/.default"), else Graph. */
	private static String resource(String scope) {
		for (String name : String.valueOf(scope).split(" +")) {
			if (name.contains("/")) {
				return name.substring(0, name.lastIndexOf('/'));
			}
		}
		return GRAPH_RESOURCE;
	}

	private static JWTClaimsSet.Builder claims(String tenant, String audience) {
		long now = System.currentTimeMillis();
		return new JWTClaimsSet.Builder().issuer(LOGIN_HOST + tenant + "/v2.0").audience(audience)
				.issueTime(new Date(now)).notBeforeTime(new Date(now)).expirationTime(new Date(now + TOKEN_LIFETIME * 1000L))
				.claim("tid", tenant).claim("ver", "2.0");
	}

	private String sign(JWTClaimsSet claims) throws Exception {
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).type(JOSEObjectType.JWT)
				.keyID(signingKey.getKeyID()).build(), claims);
		jwt.sign(new RSASSASigner(signingKey));
		return jwt.serialize();
	}

	/** The claims of a token signed with this stand-in's key, unexpired, for the audience if one is given; else null. */
	private JWTClaimsSet verify(String token, String audience) {
		try {
			SignedJWT jwt = SignedJWT.parse(token);
			JWTClaimsSet claims = jwt.getJWTClaimsSet();
			boolean valid = jwt.verify(new RSASSAVerifier(signingKey)) && claims.getExpirationTime().after(new Date())
					&& (audience == null || claims.getAudience().contains(audience));
			return valid ? claims : null;
		} catch (Exception ex) {
			return null;
		}
	}

	// Microsoft Graph

	private void graph(HttpExchange exchange) throws Exception {
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (!authorization.startsWith("Bearer ") || verify(authorization.substring(7), GRAPH_RESOURCE) == null) {
			send(exchange, 401, graphError("InvalidAuthenticationToken", "Access token is missing, invalid or expired."));
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String[] segments = path.split("/");
		Map<String, String> params = parameters(exchange);
		if (path.equals("/v1.0/users") || path.equals("/v1.0/groups")) {
			String type = segments[2].substring(0, segments[2].length() - 1);
			List<Map<String, Object>> value = new ArrayList<>();
			// Every match comes back in one reply, ignoring paging and $select, whereas Graph
			// pages long lists and honours $select.
			for (DirectoryObject object : DIRECTORY.values()) {
				if (object.type().equals(type) && matches(object, params.get("$filter"))) {
					Map<String, Object> json = object.json();
					json.remove("@odata.type");
					value.add(json);
				}
			}
			send(exchange, 200, Map.of("value", value));
		} else if (path.equals("/v1.0/directoryObjects/getByIds") && params.get("ids") != null) {
			List<Map<String, Object>> value = new ArrayList<>();
			for (Object id : list(params, "ids")) {
				if (DIRECTORY.containsKey(id)) {
					value.add(DIRECTORY.get(id).json());
				}
			}
			send(exchange, 200, Map.of("value", value));
		} else if (segments.length == 5 && path.startsWith("/v1.0/users/") && segments[4].equals("checkMemberGroups")
				&& params.get("groupIds") != null) {
			DirectoryObject user = DIRECTORY.get(segments[3]);
			if (user == null || user.userPrincipalName() == null) {
				send(exchange, 404, graphError("Request_ResourceNotFound", "Resource '" + segments[3] + "' does not exist."));
				return;
			}
			// Only the direct memberships listed in memberOf count, whereas Graph's
			// checkMemberGroups also counts groups reached through nested membership.
			List<Object> value = new ArrayList<>(list(params, "groupIds"));
			value.retainAll(user.memberOf());
			send(exchange, 200, Map.of("value", value));
		} else {
			send(exchange, 400, graphError("BadRequest", "Unsupported request or missing body: " + path));
		}
	}

	/** Whether the object matches any clause of the filter; a clause the stand-in does not know matches nothing. */
	private static boolean matches(DirectoryObject object, String filter) {
		if (filter == null) {
			return true;
		}
		// Graph answers a filter it cannot parse with an error rather than an empty list.
		for (String clause : filter.split("(?i) or ")) {
			Matcher matcher = FILTER.matcher(clause.trim());
			if (matcher.matches()) {
				boolean startsWith = matcher.group(1) != null;
				Object value = object.json().get(startsWith ? matcher.group(1) : matcher.group(3));
				String wanted = (startsWith ? matcher.group(2) : matcher.group(4)).replace("''", "'").toLowerCase();
				String actual = String.valueOf(value).toLowerCase();
				if (value != null && (startsWith ? actual.startsWith(wanted) : actual.equals(wanted))) {
					return true;
				}
			}
		}
		return false;
	}

	// HTTP

	/** The query parameters, and those of a form or JSON body, as text (a JSON array as its text). */
	private static Map<String, String> parameters(HttpExchange exchange) throws Exception {
		Map<String, String> params = new LinkedHashMap<>();
		addForm(params, exchange.getRequestURI().getRawQuery());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (body.trim().startsWith("{")) {
			JSONObjectUtils.parse(body).forEach((name, value) -> params.put(name,
					value instanceof List ? JSONArrayUtils.toJSONString((List<?>) value) : null));
		} else {
			addForm(params, body);
		}
		return params;
	}

	private static void addForm(Map<String, String> params, String form) {
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int equals = pair.indexOf('=');
				params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
						equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static List<Object> list(Map<String, String> params, String name) throws Exception {
		return JSONArrayUtils.parse(params.get(name));
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static Map<String, Object> error(String error, String description) {
		return Map.of("error", error, "error_description", description);
	}

	private static Map<String, Object> graphError(String code, String message) {
		return Map.of("error", Map.of("code", code, "message", message));
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	/** Answers the JSON object with the status. */
	public static void send(HttpExchange exchange, int status, Map<String, ?> json) throws IOException {
		byte[] body = JSONObjectUtils.toJSONString(json).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
