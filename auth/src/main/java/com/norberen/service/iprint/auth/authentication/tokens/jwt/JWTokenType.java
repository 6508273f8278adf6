/*
 * The three kinds JWTTokenBuilder assigns; only the last two reach a validator.
 */
package com.norberen.service.iprint.auth.authentication.tokens.jwt;

public enum JWTokenType {
    DefaultJWToken,
    MicrosoftIdentityToken,
    OESLdapToken
}
