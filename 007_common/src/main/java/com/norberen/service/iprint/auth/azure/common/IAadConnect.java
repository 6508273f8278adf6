package com.norberen.service.iprint.auth.azure.common;

import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.nimbusds.oauth2.sdk.AuthorizationCode;

import javax.servlet.http.HttpServletRequest;

/**
 * Token and authorization-URL operations. Every method may throw any Exception, and
 * getAuthResultByOboFlow returns a String instead of an IAuthenticationResult.
 */
public interface IAadConnect {
    String getAccessTokenByClientCredential() throws Exception;
    IAuthenticationResult getAuthResultByClientCredential() throws Exception;
    IAuthenticationResult getAuthResultByAuthCode(
            HttpServletRequest request,
            AuthorizationCode authCode,
            String currentUri) throws Exception;
    IAuthenticationResult getAuthResultBySilentFlow(
            HttpServletRequest request, String scope) throws Exception;
    String getAuthResultByOboFlow( HttpServletRequest httpRequest ) throws Exception;
    String getOidcAuthorizeUrl(String state, String nonce, String redirectUrl,
			String loginHint) throws Exception;
}
