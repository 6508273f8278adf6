/*
 * Stand-in for the issuer of LDAP-issued tokens (the management console's sign-in, a sign-in
 * service): it signs in a user of the local repository (the directory stand-in's server on
 * port 10389, where the console's own users are) and hands out a JWT with the claims the
 * auth service reads (authMechanism LDAP, providerId, dn, exp), signed (RS256) with a key it makes
 * at start. The directory's umcConfig entry points the auth service at its key set.
 *   GET  /keys    the key set
 *   POST /token   HTTP Basic (a DN, cn or uid, and the password, bound in the directory)
 */
package stubs.umc;

import static stubs.azure.AzureStandIn.send;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import stubs.ldap.DirectoryStandIn;

public class UmcStandIn implements HttpHandler {
	/** The provider named in the tokens and in the directory's umcConfig entry. */
	private static final String PROVIDER_ID = "umc";
	private static final int TOKEN_LIFETIME = 3600;

	private final InMemoryDirectoryServer directory;
	private final RSAKey signingKey;

	public UmcStandIn(InMemoryDirectoryServer directory) throws Exception {
		this.directory = directory;
		this.signingKey = new RSAKeyGenerator(2048).keyIDFromThumbprint(true).algorithm(JWSAlgorithm.RS256).generate();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/keys")) {
				send(exchange, 200, new JWKSet(signingKey.toPublicJWK()).toJSONObject());
			} else if (path.equals("/token") && exchange.getRequestMethod().equals("POST")) {
				String dn = signIn(exchange.getRequestHeaders().getFirst("Authorization"));
				if (dn == null) {
					send(exchange, 401, Map.of("error", "invalid_grant", "error_description", "Wrong user name or password"));
					return;
				}
				send(exchange, 200, Map.of("token_type", "Bearer", "expires_in", TOKEN_LIFETIME, "access_token", token(dn)));
			} else {
				send(exchange, 404, Map.of("error", "invalid_request", "error_description", "No such endpoint: " + path));
			}
		} catch (Exception ex) {
			send(exchange, 500, Map.of("error", "server_error", "error_description", String.valueOf(ex)));
		}
	}

	/** The DN of the Basic user once bound with its password; null when that fails. */
	private String signIn(String authorization) {
		try {
			return DirectoryStandIn.signIn(directory, authorization);
		} catch (Exception ex) {
			return null;
		}
	}

	private String token(String dn) throws Exception {
		long now = System.currentTimeMillis();
		JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer("https://127.0.0.1").subject(dn).claim("dn", dn)
				.claim("authMechanism", "LDAP").claim("providerId", PROVIDER_ID).issueTime(new Date(now))
				.expirationTime(new Date(now + TOKEN_LIFETIME * 1000L)).build();
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).type(JOSEObjectType.JWT)
				.keyID(signingKey.getKeyID()).build(), claims);
		jwt.sign(new RSASSASigner(signingKey));
		return jwt.serialize();
	}
}
