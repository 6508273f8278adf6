package com.norberen.service.iprint.auth.azure.common;

import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.nimbusds.oauth2.sdk.AuthorizationCode;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Token and authorization-URL operations. Every method may throw any Exception, and
 * getAuthResultByOboFlow returns a String instead of an IAuthenticationResult.
 */
public interface IAadConnect {

	/**
	 * Get AAD authentication result by client credential flow.
	 * No user context will be included in AAD access token.
	 * 
	 * @return Microsoft authentication result object
	 */
	IAuthenticationResult getAuthResultByClientCredential() throws Exception;
	
	String getAccessTokenByClientCredential() throws Exception;
	
	IAuthenticationResult getAuthResultByAuthCode(HttpServletRequest httpRequest,
			AuthorizationCode authCode,
			String redirectUri) throws Exception;
	
	IAuthenticationResult getAuthResultBySilentFlow(HttpServletRequest httpRequest,
			String scope) throws Exception;
	
	String getAuthResultByOboFlow(HttpServletRequest httpRequest) throws Exception;
	
	/**
	 * Get authorization URL to initiate authorization code flow.
	 */
	String getOidcAuthorizeUrl(String claims, String state, String nonce, String redirectUri) throws Exception;
}
