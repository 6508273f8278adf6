package com.norberen.service.iprint.auth.azure.common;

import com.norberen.service.iprint.auth.common.exceptions.InvalidTokenException;
import com.norberen.service.iprint.auth.common.ssl.CustomLdapSslSocketFactory;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.nimbusds.jose.proc.DefaultJOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.JWSAlgorithmFamilyJWSKeySelector;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * OAuth JWT token validator using the keys of a remote JWK set.
 */
public abstract class OAuthTokenValidator {

	protected final static Logger logger = LoggerFactory.getLogger(OAuthTokenValidator.class);

	/**
	 * Milliseconds, i.e. 5 seconds each, for connecting to and reading the JWK set URL.
	 */
	// 5 secs for connect timeout
	private static final int HTTP_CONNECT_TIMEOUT = 5000;
	
	// 5 secs for read timeout
	private static final int HTTP_READ_TIMEOUT = 5000;

	private String jwkSetUrl;
	private JWKSource<SecurityContext> keySource;

	/**
	 * Claims that every token must carry. The default requires expiry and scope.
	 */
	private List<String> requiredClaims = Arrays.asList("exp", "scp");  


	/**
	 * A malformed jwkSetUrl fails construction with a RuntimeException rather than failing at
	 * validation time.
	 */
	public OAuthTokenValidator(String jwkSetUrl) {
		this.jwkSetUrl = jwkSetUrl;
		initialize();
	}

	/**
	 * Null or empty lists are ignored, so the required-claims set is never emptied through this
	 * setter.
	 */
	public void setRequiredClaims(List<String> requiredClaims) {
		if(requiredClaims != null && !requiredClaims.isEmpty()) {
			this.requiredClaims = requiredClaims;
		}
	}

	private void initialize() {
		try {
			DefaultResourceRetriever resourceRetriever = new DefaultResourceRetriever(HTTP_CONNECT_TIMEOUT,
					HTTP_READ_TIMEOUT, 0, true, new CustomLdapSslSocketFactory());

			keySource = new RemoteJWKSet<>(new URL(jwkSetUrl), resourceRetriever);
		} catch(Exception ex) {
			logger.error("Exception while initializing TokenValidator: ", ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * A new processor is built on each call, but the key source is shared across calls. Only
	 * tokens with a typ of JWT are accepted.
	 */
	public JWTClaimsSet validateToken(String accessToken, String expectedIssuer) throws InvalidTokenException {
		try {
			ConfigurableJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<>();
			jwtProcessor.setJWSTypeVerifier(new DefaultJOSEObjectTypeVerifier<>(new JOSEObjectType("JWT")));

			// Select the key selector for validating the token
			logger.debug("Selecting the JWS key selector for validating the token. JWK Set URL: " + jwkSetUrl);
			JWSKeySelector<SecurityContext> keySelector = JWSAlgorithmFamilyJWSKeySelector.fromJWKSource(keySource);
			jwtProcessor.setJWSKeySelector(keySelector);

			// Set up a JWT processor to validate the claims
			// The issuer is only matched when an expected issuer is given.
			// Otherwise any issuer passes, though required claims and expiry are still verified.
			JWTClaimsSet exactMatchClaims = null;
			if(expectedIssuer != null && !expectedIssuer.isEmpty()) {
				exactMatchClaims = new JWTClaimsSet.Builder().issuer(expectedIssuer).build();
			}

			jwtProcessor.setJWTClaimsSetVerifier(new DefaultJWTClaimsVerifier<>(
					exactMatchClaims, new HashSet<>(requiredClaims)));

			SecurityContext ctx = null;
			return jwtProcessor.process(accessToken, ctx);
		} catch (Exception ex) {
			logger.error("Exception: ", ex);
			throw new InvalidTokenException(ex);
		}
	}

	public Map<String, Object> validateJWTToken(String accessToken, String expectedIssuer) throws InvalidTokenException {
		if(accessToken == null || accessToken.isEmpty()) {
			throw new InvalidTokenException("Auth Token is empty");
		}

		JWTClaimsSet jwtClaimsSet = validateToken(accessToken, expectedIssuer);

		return jwtClaimsSet.toJSONObject();
	}
}
