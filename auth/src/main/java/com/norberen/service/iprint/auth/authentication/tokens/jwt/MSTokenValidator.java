/*
 * A JWTTokenValidator fixed to the v2.0 common key set. Its setRequiredClaims call replaces the
 * exp-only list from the parent constructor with oid, tid, name, exp and scp.
 */
package com.norberen.service.iprint.auth.authentication.tokens.jwt;

import java.util.Arrays;
import java.util.List;

public class MSTokenValidator extends JWTTokenValidator {
    private static final String AAD_JWK_SET_URL = "https://login.microsoftonline.com/common/discovery/keys";
    private static final String AAD_JWK_SET_URL_V2 = "https://login.microsoftonline.com/common/discovery/v2.0/keys";
    private static final List<String> AAD_REQUIRED_CLAIMS = Arrays.asList("oid", "tid", "name", "exp", "scp");

    public static MSTokenValidator create(){
        return new MSTokenValidator();
    }

    private MSTokenValidator() {
        super(AAD_JWK_SET_URL_V2);
        super.setRequiredClaims(AAD_REQUIRED_CLAIMS);
    }
}
