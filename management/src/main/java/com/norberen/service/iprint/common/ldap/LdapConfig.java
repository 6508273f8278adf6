/*
 * Holds the connection settings for one LDAP server (protocol, host, port and proxy bind
 * credentials) and joins them into a URL string in getUrl. A new instance starts as ldaps on
 * localhost, port 636. loadFromAppConfig then overlays values read from AppConfigs under a prefix
 * that the caller gives, and parses the host URL through configureUrl. Protocol and port are
 * coupled, because setSecure resets the port to its scheme's default, so an explicit port has to
 * be applied after it.
 */
package com.norberen.service.iprint.common.ldap;

import com.norberen.service.iprint.common.config.AppConfigs;
import com.norberen.service.iprint.common.util.Validator;

import java.net.URI;
import java.security.InvalidParameterException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapConfig {
    protected static Logger logger = LoggerFactory.getLogger(LdapConfig.class);

    private static final String CONFIG_HOST_URL = "ldapHostUrl";
    private static final String CONFIG_USERNAME = "userName";
    private static final String CONFIG_PASSWORD = "userPassword";

    private static final boolean DEFAULT_LDAP_SECURED_ENABLED = true;
    private static final String SCHEME_PROTOCOL_LDAP = "ldap";
    private static final String SCHEME_PROTOCOL_LDAP_SECURE = "ldaps";

    public static String DEFAULT_LDAP_HOST = "localhost";
    private static int DEFAULT_LDAP_PORT = 389;
    private static int DEFAULT_LDAP_SECURE_PORT = 636;

    private String protocol;
    private String host;
    private int port;
    private boolean secure;
    private String proxyUser;
    private String proxyPassword;

    /**
     * setSecure(true) sets the protocol to ldaps and the port to 636, so getUrl gives ldaps,
     * localhost and 636 until something else is configured.
     */
    public LdapConfig() {
        // Default LDAP is secured
        setHost(DEFAULT_LDAP_HOST);
        setSecure(DEFAULT_LDAP_SECURED_ENABLED);
        proxyUser = null;
        proxyPassword = null;
    }

    public synchronized void loadFromAppConfig(AppConfigs appConfigs, String configPrefix) {
        // Trailing dots are stripped, so the prefixes "ldap." and "ldap" both give keys such as
        // "ldap.ldapHostUrl".
        configPrefix = StringUtils.stripEnd(configPrefix, ".");

        String CONFIG_LDAP_HOST_URL = configPrefix + "." + CONFIG_HOST_URL;
        String CONFIG_LDAP_USERNAME = configPrefix + "." + CONFIG_USERNAME;
        String CONFIG_LDAP_PASSWORD = configPrefix + "." + CONFIG_PASSWORD;

        // Get Host
        String configUrl = appConfigs.getProperty(CONFIG_LDAP_HOST_URL);
        // If config is null, use the default value
        if (Validator.isNotNull(configUrl)) {
            // A malformed or non-LDAP URL is only logged. configureUrl throws before any setter
            // runs, so the earlier protocol, host and port stay in effect.
            try {
                configureUrl(configUrl);
            } catch (Exception ex) {
                logger.warn("Exception: Wrong url config" + ex.getMessage());
            }
        }

        // These setters ignore values that Validator.isNotNull rejects, so missing credentials
        // leave the current ones unchanged (null by default).
        setProxyUser(appConfigs.getProperty(CONFIG_LDAP_USERNAME));
        setProxyPassword(appConfigs.getProperty(CONFIG_LDAP_PASSWORD));
    }

    public static int getDefaultLdapPort() {
        return DEFAULT_LDAP_PORT;
    }

    public static int getDefaultLdapSecurePort() {
        return DEFAULT_LDAP_SECURE_PORT;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * Changing security overwrites any port set earlier with the scheme default: 636 for ldaps,
     * 389 for ldap.
     */
    public void setSecure(boolean secure) {
        this.secure = secure;
        if (this.secure) {
            this.protocol = SCHEME_PROTOCOL_LDAP_SECURE;
            this.setPort(getDefaultLdapSecurePort());
        } else {
            this.protocol = SCHEME_PROTOCOL_LDAP;
            this.setPort(getDefaultLdapPort());
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        if (Validator.isNotNull(host)) {
            this.host = host;
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * Non-positive values are ignored. This lets configureUrl pass the -1 that URI.getPort returns
     * for a URL with no port and keep the scheme default.
     */
    private void setPort(int port) {
        if (port > 0) {
            this.port = port;
        }
    }

    public String getUrl() {
        return protocol + "://" + host + ":" + port;
    }

    public void configureUrl(String configLdapUrl) throws Exception {
        if (Validator.isNotNull(configLdapUrl)) {
            try {
                URI ldapURI = new URI(configLdapUrl);
                String scheme = ldapURI.getScheme();
                String host = ldapURI.getHost();
                int port = ldapURI.getPort();
                boolean secure = false;
                // Scheme matching is case-sensitive. A URL with no scheme leaves scheme null, so
                // equals throws, and the settings stay untouched in that case too.
                if (scheme.equals(SCHEME_PROTOCOL_LDAP_SECURE)) {
                    secure = true;
                } else if (scheme.equals(SCHEME_PROTOCOL_LDAP)) {
                    secure = false;
                } else {
                    throw new InvalidParameterException("Invalid LDAP Url config");
                }

                // setSecure resets the port, so setPort must run last. For example, scheme ldap
                // with port 1389 ends as ldap on 1389, while scheme ldaps with no port ends as
                // ldaps on 636.
                this.setHost(host);
                this.setSecure(secure);
                this.setPort(port);
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        if (Validator.isNotNull(proxyUser)) {
            this.proxyUser = proxyUser;
        }
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        if (Validator.isNotNull(proxyPassword)) {
            this.proxyPassword = proxyPassword;
        }
    }

}
