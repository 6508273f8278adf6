package com.norberen.service.iprint.auth.admin;

import com.norberen.service.iprint.auth.common.ssl.CustomLdapSslSocketFactory;

/**
 * The SSLSocketFactory that RestHelper puts on its https connections: the service's own
 * CustomLdapSslSocketFactory (TLS 1.2/1.3, trust as config.certificate.TrustAll and the key stores
 * allow).
 */
public class LdapAdminSSLSocketFactory extends CustomLdapSslSocketFactory {
}
