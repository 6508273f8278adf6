/*
 * Holds the tenant, client credentials, API scope and redirect URI for Microsoft sign-in, and
 * derives authority URLs from the tenant. The constructor points the auth and token endpoints at
 * the multi-tenant common authority. configure sets the tenant-specific authority and issuer only
 * when all four required values are present. After a failed configure, the values set earlier stay
 * in place.
 */
package com.norberen.service.iprint.auth.azure.common;

import org.apache.commons.lang3.StringUtils;

public class AzureConfig extends OAuth2Config {
  private static final String PROVIDER_URL = "https://login.microsoftonline.com/";
  private static final String DEFAULT_MULTI_TENANT = "common/";
  private static final String AUTH_ENDPOINT_PATH = "oauth2/v2.0/authorize";
  private static final String TOKEN_ENDPOINT_PATH = "oauth2/v2.0/token";

  private String authority;
  private String tenantAuthority;
  private String tenantId;
  private String tokenIssuer;
  private String apiScope;

  /**
   * Set only by a successful configure and cleared by clearConfigs; it guards the reset so an
   * unconfigured object is left alone.
   */
  private boolean configured;

  public AzureConfig() {
    updateAuthority();
  }

  public boolean configure(String tenantId, String clientId
      , String clientSecret, String apiScope, String redirectUri) {
    boolean success = false;

    // redirectUri is not checked, so it may be empty and configuration still succeeds.
    if (StringUtils.isNotEmpty(tenantId) && StringUtils.isNotEmpty(clientId) &&
        StringUtils.isNotEmpty(clientSecret) && StringUtils.isNotEmpty(apiScope)) {
      setTenantId(tenantId);
      super.setClientId(clientId);
      super.setClientSecret(clientSecret);
      setApiScope(apiScope);
      super.setRedirectUri(redirectUri);

      configured = true;
      success = true;
    }

    return success;
  }

  public boolean configure(AzureConfig config) {
    if(config != null) {
      // Copies through the four-argument form, so the same non-empty rules apply to the source
      // object's values.
      return configure(config.getTenantId(), config.getClientId(), config.getClientSecret(), config.getApiScope(), config.getRedirectUri());
    } else {
      throw new NullPointerException("AzureConfig parameter is null");
    }
  }

  @Override
  public void clearConfigs() {
    if(configured) {
      authority = "";
      tenantAuthority = "";
      tenantId = "";
      tokenIssuer = "";
      apiScope = "";

      super.clearConfigs();

      configured = false;
    }
  }

  public boolean isConfigured() {
    return configured;
  }

  public String getTenantId() {
    return tenantId;
  }

  /**
   * An empty tenant is ignored, so the previous tenant and its derived URLs remain.
   */
  private void setTenantId(String tenantId) {
    if (StringUtils.isNotEmpty(tenantId)) {
      this.tenantId = tenantId;
      updateAuthority();
    }
  }

  public String getAuthority() {
    return authority;
  }

  public String getTenantAuthority() {
    return tenantAuthority;
  }

  private void updateAuthority() {
    authority = PROVIDER_URL + DEFAULT_MULTI_TENANT;

    if(!authority.endsWith("/")) {
      authority += "/";
    }
    if (StringUtils.isNotEmpty(tenantId)) {
      tenantAuthority = PROVIDER_URL + tenantId + "/";
      tokenIssuer = PROVIDER_URL + tenantId + "/" + "v2.0";
    }

    // These endpoints are always built from the common authority, even once a tenant is set; only
    // tenantAuthority and tokenIssuer depend on the tenant.
    super.setAuthEndpoint(authority + AzureConfig.AUTH_ENDPOINT_PATH);
    super.setAccessTokenEndpoint(authority + AzureConfig.TOKEN_ENDPOINT_PATH);
  }

  public String getTokenIssuer() {
    return tokenIssuer;
  }

  public String getApiScope() {
    return apiScope;
  }

  public void setApiScope(String apiScope) {
    if(StringUtils.isNotEmpty(apiScope)) {
      this.apiScope = apiScope;
    }
  }
}
