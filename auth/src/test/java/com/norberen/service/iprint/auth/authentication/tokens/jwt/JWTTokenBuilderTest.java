/*
 * Signs claim sets with HS256 in the helper type() and hands the serialized token to
 * JWTTokenBuilder.create(...).build(), reading the token type it picked. The key only has to let a
 * signed JWT be serialized.
 */
package com.norberen.service.iprint.auth.authentication.tokens.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.norberen.service.iprint.auth.common.exceptions.InvalidTokenException;

import org.junit.jupiter.api.Test;

/**
 * Which validator a token goes to: by its issuer (Microsoft) first, then by its authMechanism
 * (LDAP); any other token, and what is no signed JWT, is not taken.
 */
class JWTTokenBuilderTest {

	@Test
	void typesTheTokenByIssuerThenByAuthMechanism() throws Exception {
		// The Microsoft issuer wins even though authMechanism says LDAP.
		assertEquals(JWTokenType.MicrosoftIdentityToken, type(new JWTClaimsSet.Builder()
				.issuer("https://login.microsoftonline.com/tenant-1/v2.0").claim("authMechanism", "LDAP")));
		// authMechanism is matched regardless of case: ldap gives OESLdapToken.
		assertEquals(JWTokenType.OESLdapToken, type(new JWTClaimsSet.Builder()
				.issuer("https://issuer.example").claim("authMechanism", "ldap")));
		assertEquals(JWTokenType.DefaultJWToken, type(new JWTClaimsSet.Builder().issuer("https://issuer.example")));
	}

	@Test
	void refusesWhatIsNoSignedJWTOrHasAClaimOfAnotherKind() {
		// Three dot-separated parts that do not parse as a signed JWT are refused at build().
		assertThrows(InvalidTokenException.class, () -> JWTTokenBuilder.create("no.such.token").build());
		// A numeric authMechanism is refused with InvalidTokenException rather than read as a
		// string.
		assertThrows(InvalidTokenException.class, () -> type(new JWTClaimsSet.Builder().claim("authMechanism", 1)));
	}

	private static JWTokenType type(JWTClaimsSet.Builder claims) throws Exception {
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims.build());
		jwt.sign(new MACSigner(new byte[32]));
		return JWTTokenBuilder.create(jwt.serialize()).build().getTokenType();
	}
}
