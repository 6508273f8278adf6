/*
 * Builds claim sets with claims(), signs them in sign() with RS256 and the key from stubs.p12, and
 * passes them to AadTokenValidator.authenticateToken with an expected issuer. The accepting test
 * checks how claims map onto TokenAuthResult; the refusing test changes one rule at a time on an
 * otherwise valid token.
 */
package com.norberen.service.iprint.auth.azure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.norberen.service.iprint.auth.azure.model.TokenAuthResult;
import com.norberen.service.iprint.auth.common.exceptions.InvalidTokenException;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The token rules of AadTokenValidator, with the signing keys it reads from the Azure AD stand-in.
 * The tokens here are signed with the stand-in's own key, the one of the key store that run.sh
 * makes beside the trust store.
 */
class AadTokenValidatorTest {

	/**
	 * The issuer every token carries and the validator is told to expect, unless another is
	 * passed.
	 */
	static final String ISSUER = "https://login.microsoftonline.com/tenant-1/v2.0";
	/**
	 * Read once when the class loads, so the expiry set in claims() and the expected expiresOn
	 * agree.
	 */
	static final long NOW = System.currentTimeMillis();

	final AadTokenValidator validator = new AadTokenValidator();

	@Test
	void acceptsATokenOfTheIssuerWithTheRequiredClaims() throws Exception {
		TokenAuthResult result = validator.authenticateToken(sign(claims(), JOSEObjectType.JWT), ISSUER);
		assertEquals("user-1", result.getAccountId());
		assertEquals("tenant-1", result.getTenantId());
		assertEquals("user1@example.com", result.getUsername());
		assertEquals("User One", result.getDisplayName());
		// expiresOn is in seconds: the expiry NOW + 600000 ms divided by 1000, so NOW 1000123
		// gives 1600.
		assertEquals((NOW + 600_000) / 1000, result.getExpiresOn());
	}

	@Test
	void refusesAnotherIssuerAnExpiredTokenAMissingClaimOrAnotherType() throws Exception {
		String token = sign(claims(), JOSEObjectType.JWT);
		assertThrows(InvalidTokenException.class,
				() -> validator.authenticateToken(token, "https://login.microsoftonline.com/tenant-2/v2.0"));
		// This token expired ten minutes ago.
		assertThrows(InvalidTokenException.class, () -> validator.authenticateToken(
				sign(claims().expirationTime(new Date(NOW - 600_000)), JOSEObjectType.JWT), ISSUER));
		// Setting scp to null removes the claim from the set, so the token has no scope.
		assertThrows(InvalidTokenException.class, () -> validator.authenticateToken(
				sign(claims().claim("scp", null), JOSEObjectType.JWT), ISSUER));
		// The at+jwt type header is refused although signature and claims are valid.
		assertThrows(InvalidTokenException.class, () -> validator.authenticateToken(
				sign(claims(), new JOSEObjectType("at+jwt")), ISSUER));
		assertThrows(InvalidTokenException.class, () -> validator.authenticateToken("", ISSUER));
	}

	static JWTClaimsSet.Builder claims() {
		return new JWTClaimsSet.Builder().issuer(ISSUER).expirationTime(new Date(NOW + 600_000)).claim("oid", "user-1")
				.claim("tid", "tenant-1").claim("name", "User One").claim("preferred_username", "user1@example.com")
				.claim("scp", "access");
	}

	static String sign(JWTClaimsSet.Builder claims, JOSEObjectType type) throws Exception {
		// The key store is looked up beside the trust store named by javax.net.ssl.trustStore, so
		// that property must be set.
		Path runDir = Path.of(System.getProperty("javax.net.ssl.trustStore")).getParent();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(runDir.resolve("stubs.p12").toFile())) {
			keyStore.load(in, "changeit".toCharArray());
		}
		// The kid is the key's JWK thumbprint, so it is the same each time the key is read.
		RSAKey key = new RSAKey.Builder((RSAPublicKey) keyStore.getCertificate("stubs").getPublicKey())
				.privateKey((RSAPrivateKey) keyStore.getKey("stubs", "changeit".toCharArray())).keyIDFromThumbprint().build();
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).type(type).keyID(key.getKeyID()).build(), claims.build());
		jwt.sign(new RSASSASigner(key));
		return jwt.serialize();
	}
}
