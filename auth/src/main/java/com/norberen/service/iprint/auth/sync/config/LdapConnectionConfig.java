/*
 * Turns a stored DirectoryServer into the settings a sync uses to reach that directory, all worked
 * out once in the constructor, after which the getters only return fields. If the password cannot
 * be decrypted, construction fails with a RuntimeException naming the URL instead of yielding a
 * config without credentials. Each stored DirectoryContext becomes a SearchInfo, and user and
 * group searches go into separate lists.
 */
package com.norberen.service.iprint.auth.sync.config;

import com.norberen.service.iprint.auth.common.util.CryptoUtils;
import com.norberen.service.iprint.auth.sync.ldap.SearchInfo;
import com.norberen.service.iprint.auth.sync.ldap.SyncConstants;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryContext;
import com.norberen.service.iprint.auth.sync.persistence.model.DirectoryServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * How a sync reaches one source directory, built from its stored DirectoryServer: the bind
 * account with the password decrypted, the attributes that hold the GUID and the account name,
 * the user and group searches and the attribute mapping.
 */
public class LdapConnectionConfig {

    private String url;
    private String principal;
    private String credentials;
    private String ldapGuidAttribute;
    private String userIdAttribute;
    private SyncConstants.LdapDirType ldapDirType;
    private List<SearchInfo> userSearches = new ArrayList<>();
    private List<SearchInfo> groupSearches = new ArrayList<>();
    private Map<String, String> mappings;

    public LdapConnectionConfig(DirectoryServer server) {
        url = server.getUrl();
        principal = server.getUsername();
        try {
            // new String(byte[]) decodes the decrypted bytes with the platform default charset.
            credentials = new String(CryptoUtils.decryptAES(server.getEncryptedPassword()));
        } catch (Exception ex) {
            throw new RuntimeException("Unable to decrypt the password of directory " + url, ex);
        }
        ldapGuidAttribute = server.getGuidAttribute();
        userIdAttribute = server.getUsernameAttribute();
        // Calling equalsIgnoreCase on the constant makes a null type fall through to UNKNOWN
        // instead of throwing, and "AD" or "Ad" both map to AD.
        if ("ad".equalsIgnoreCase(server.getDirectoryType())) {
            ldapDirType = SyncConstants.LdapDirType.AD;
        } else if ("ed".equalsIgnoreCase(server.getDirectoryType())) {
            ldapDirType = SyncConstants.LdapDirType.EDIR;
        } else {
            ldapDirType = SyncConstants.LdapDirType.UNKNOWN;
        }
        // A null context list leaves the search list empty, and the contexts keep their stored
        // order.
        addSearches(userSearches, server.getUserContexts());
        addSearches(groupSearches, server.getGroupContexts());
        // This is the same map object the server holds, and it may be null.
        mappings = server.getAttributeMap();
    }

    private static void addSearches(List<SearchInfo> searches, List<DirectoryContext> contexts) {
        if (contexts != null) {
            for (DirectoryContext context : contexts) {
                searches.add(new SearchInfo(context.getBaseDn(), context.getFilter(), context.isSearchSubtree()));
            }
        }
    }

    public String getUrl() {
        return url;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getCredentials() {
        return credentials;
    }

    public String getLdapGuidAttribute() {
        return ldapGuidAttribute;
    }

    public String getUserIdAttribute() {
        return userIdAttribute;
    }

    public SyncConstants.LdapDirType getLdapDirType() {
        return ldapDirType;
    }

    /**
     * The live list is returned, so anything a caller adds to it changes this config.
     */
    public List<SearchInfo> getUserSearches() {
        return userSearches;
    }

    public List<SearchInfo> getGroupSearches() {
        return groupSearches;
    }

    public Map<String, String> getMappings() {
        return mappings;
    }
}
