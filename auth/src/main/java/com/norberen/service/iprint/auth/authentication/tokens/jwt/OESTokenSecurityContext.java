/*
 * Maps an OES token's providerId claim to the JWK set URL that must check it. The URLs are read
 * from umcConfig entries in the local LDAP directory, where each umcJwkUrl value has the form
 * provider=url. The map loads once after injection and reloads whenever a lookup misses, so new
 * providers appear without a restart. isOesUmcSecurityConfigured keeps the map from being
 * consulted until some load has found a umcConfig entry.
 */
package com.norberen.service.iprint.auth.authentication.tokens.jwt;

import com.norberen.service.iprint.auth.common.exceptions.ConfigurationException;
import com.norberen.service.iprint.auth.common.ldap.LdapConfig;
import com.norberen.service.iprint.auth.common.ldap.LdapHelper;
import com.norberen.service.iprint.auth.common.ldap.LocalLdapRepo;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.stereotype.Component;

@Component
public class OESTokenSecurityContext {
    protected static final Logger logger = LoggerFactory.getLogger(OESTokenSecurityContext.class);

    private static final String KEY_PROVIDER_ID = "providerId";
    private static final String ATTR_umcJwkUrl = "umcJwkUrl";

    private static final String OBJECT_CLASS_umcConfig = "umcConfig";

    /**
     * A concurrent map, so getJWKSetUrl reads without locking while the synchronized loader clears
     * and refills it. A read during a reload can miss and then starts its own reload.
     */
    private final ConcurrentHashMap<String, String> mapTokenProviderJWKsUrl = new ConcurrentHashMap<String, String>();

    @Autowired
    private LocalLdapRepo localLdapRepo;
    /**
     * Set to true once any load finds a umcConfig entry and never reset to false in this class.
     */
    private boolean isOesUmcSecurityConfigured;

    /**
     * Runs after localLdapRepo is injected. A failed load only logs a warning, so startup
     * continues with an empty map.
     */
    @PostConstruct
    private void load() {
        loadOESSecurityContext();
    }

    /**
     * Tries the map, reloads from LDAP, then tries again. For example, a token with providerId p1
     * not yet in the map triggers one LDAP search, and if the reload adds p1=u, u is returned. A
     * null providerId makes ConcurrentHashMap.get throw, and like every failure that ends as the
     * outer ConfigurationException.
     */
    public String getJWKSetUrl(JWTAuthToken jwtAuthToken) throws ConfigurationException {
        try {
            String jwtTokenProvider = jwtAuthToken.getJwtClaimsSet().getStringClaim(KEY_PROVIDER_ID);

            if (isOesUmcSecurityConfigured) {
                String jwkSetUrl = mapTokenProviderJWKsUrl.get(jwtTokenProvider);
                if (jwkSetUrl != null)
                    return jwkSetUrl;
            }

            loadOESSecurityContext();

            if (isOesUmcSecurityConfigured) {
                String jwkSetUrl = mapTokenProviderJWKsUrl.get(jwtTokenProvider);
                if (jwkSetUrl != null)
                    return jwkSetUrl;
            }

            // Thrown inside the try, so the catch below replaces it with its own message and
            // callers see only that one.
            throw new ConfigurationException("Invalid token or umcConfig not configured in Security context");
        } catch (Exception ex) {
            throw new ConfigurationException("Invalid token provider or Token Provider not configured", ex);
        }
    }

    /**
     * Synchronized so concurrent misses reload one at a time. Each call opens a new context with
     * the proxy user and password from LocalLdapRepo and closes it in the finally block.
     */
    private synchronized void loadOESSecurityContext() {
        LdapContext ctx = null;
        NamingEnumeration<SearchResult> resultsEnum = null;

        try {
            LdapConfig localLdapConfig = localLdapRepo.getLdapConfig();
            ctx = LdapHelper.getLdapContext(localLdapConfig.getUrl(), localLdapConfig.getProxyUser(), localLdapConfig.getProxyPassword());
            ctx.setRequestControls(null);

            AndFilter andFilter = new AndFilter();
            andFilter.and(new EqualsFilter("objectClass", OBJECT_CLASS_umcConfig));

            String searchFilter = andFilter.toString();

            String[] attributesToRead = { ATTR_umcJwkUrl };
            SearchControls searchControl = LdapHelper.getSimpleSearchControls(SearchControls.SUBTREE_SCOPE, attributesToRead);

            // Searches the whole subtree under the context's base for umcConfig objects and asks
            // only for umcJwkUrl.
            resultsEnum = ctx.search("", searchFilter, searchControl);
            // Cleared only after the search succeeds, so a failed connection or search keeps the
            // previous entries. Providers removed from LDAP disappear on the next successful
            // reload.
            mapTokenProviderJWKsUrl.clear();
            int umcJwkUrlCount=0;

            while (resultsEnum.hasMore()) {
                SearchResult searchResult = resultsEnum.next();
                String umcConfigDN = LdapHelper.getDistinguishedName(ctx, searchResult);

                // Get attributes
                Attributes lAttrs = searchResult.getAttributes();
                Attribute umcJwkUrlAttr = lAttrs.get(ATTR_umcJwkUrl);

                if (umcJwkUrlAttr != null && umcJwkUrlAttr.get() != null && umcJwkUrlAttr.size()!=0) {
                    NamingEnumeration listOfAttrValues = umcJwkUrlAttr.getAll();

                    if (listOfAttrValues != null) {
                        try {
                            while (listOfAttrValues.hasMore()) {
                                Object valueObj = listOfAttrValues.next();
                                if (valueObj instanceof String) {
                                    String JwkUrlAttrValue = (String) valueObj;
                                    // For example, "p1=u" splits into two parts and maps p1 to u.
                                    // A value without "=", or with more than one, such as a URL
                                    // with a query string, is skipped with a warning. A repeated
                                    // provider keeps the last value read.
                                    String tokens[] = JwkUrlAttrValue.split("=");

                                    if(tokens.length==2) {
                                        String provider = tokens[0];
                                        String jwKSetUrl = tokens[1];

                                        mapTokenProviderJWKsUrl.put(provider, jwKSetUrl);
                                    } else {
                                        logger.warn("Wrong configuration in " + umcConfigDN);
                                    }
                                }
                            }
                        } finally {
                            LdapHelper.closeNamingEnumeration(listOfAttrValues);
                        }
                    }
                }
                // Counts umcConfig entries, not stored URLs, so an entry without umcJwkUrl still
                // marks security as configured.
                umcJwkUrlCount++;
            }

            // With zero entries the flag keeps its earlier value instead of dropping to false.
            if (umcJwkUrlCount>=1)
                isOesUmcSecurityConfigured = true;
            else
                logger.warn("iPrint-UMC: No JWKs provider configured Or umcConfig not configured in Security context");

        } catch (Exception ex) {
            // LDAP errors are logged, not thrown; getJWKSetUrl sees only a missing entry.
            logger.warn("iPrint-UMC: umcConfig not configured in Security context", ex);
        } finally {
            // The search results and the context are closed on every path, including failures.
            LdapHelper.closeNamingEnumeration(resultsEnum);
            LdapHelper.closeLdapContext(ctx);
        }
    }

}
