/*
 * Offers JWT validation as a Spring service that accepts either a token object or a raw token
 * string and returns whatever map the validator produces; it keeps no state besides the validator
 * supplied at construction.
 */
package com.norberen.service.iprint.auth.authentication.services.impl;

import com.norberen.service.iprint.auth.authentication.tokens.jwt.JWTAuthToken;
import com.norberen.service.iprint.auth.authentication.tokens.jwt.JWTValidationService;
import com.norberen.service.iprint.auth.common.exceptions.InvalidTokenException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Passes both overloads straight to the injected JWTValidationService. A token that fails
 * validation surfaces as InvalidTokenException.
 */
@Service
public class JWTTokenService {
  protected static final Logger logger = LoggerFactory.getLogger(JWTTokenService.class);
  /**
   * Final and set only through constructor injection, so every call of either overload goes
   * through this one validator.
   */
  private final JWTValidationService jwtValidationService;

  public JWTTokenService(JWTValidationService jwtValidationService) {
    this.jwtValidationService = jwtValidationService;
  }

  public Map<String,Object> validateToken(JWTAuthToken jwtAuthToken) throws InvalidTokenException {
    return jwtValidationService.validateToken(jwtAuthToken);
  }

  /**
   * Lets callers validate a token string without first wrapping it in JWTAuthToken.
   */
  public Map<String, Object> validateToken(String jwtTokenStr) throws InvalidTokenException {
    return jwtValidationService.validateToken(jwtTokenStr);
  }
}
