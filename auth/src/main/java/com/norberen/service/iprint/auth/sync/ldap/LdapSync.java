package com.norberen.service.iprint.auth.sync.ldap;

import com.norberen.service.iprint.auth.sync.config.LdapConnectionConfig;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.commons.codec.binary.Hex;

/**
 * Base of the coordinators that sync one kind of object (users or groups) from the source
 * directories into the repository: what the schedule allows, the attribute mapping of the source
 * being synced and the reading of the source's values.
 */
public abstract class LdapSync extends LdapAccess {

    private static final DateTimeFormatter GENERALIZED_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    protected SyncConstants.LdapSyncType ldapSyncType;
    protected SyncConstants.LdapDirType ldapDirType = SyncConstants.LdapDirType.UNKNOWN;

    // what the schedule allows: update existing objects, create new ones, delete obsolete ones
    protected boolean sync;
    protected boolean create;
    protected boolean delete;

    // compare every object with the repository, not only those whose modify time changed
    protected boolean dbFullSyncRequired;

    // queued creates and updates are written to the repository in batches of these sizes
    protected int createSyncSize = 100;
    protected int modifySyncSize = 100;

    // source attribute names, and at the same index the repository attribute each one maps to
    protected String[] mappingAttributeNames;
    protected String[] mappingAttributes;

    private final Map<String, String> mapping = new LinkedHashMap<>();
    private LdapConnectionConfig ldapConfig;

    protected abstract String[] getAttributeNamesToRead();

    protected abstract void doSync();

    /**
     * Starts the sync of one source directory: its mapping starts empty and addMapping fills it.
     */
    protected void configureSync(LdapConnectionConfig config) {
        ldapConfig = config;
        ldapDirType = config.getLdapDirType();
        mapping.clear();
        mappingAttributeNames = null;
        mappingAttributes = null;
    }

    /**
     * Adds source attribute name to repository attribute name pairs; a later pair for the same
     * source name replaces the earlier one.
     */
    protected void addMapping(Map attributeMapping) {
        if (attributeMapping == null) {
            return;
        }
        mapping.putAll(attributeMapping);
        mappingAttributeNames = mapping.keySet().toArray(new String[0]);
        mappingAttributes = mapping.values().toArray(new String[0]);
    }

    protected LdapConnectionConfig getLdapConfig() {
        return ldapConfig;
    }

    /**
     * The value of the DN's first RDN as written, e.g. "cn=Doe\, John,ou=a" gives "Doe\, John".
     */
    protected String dnToCn(String dn) {
        if (dn == null) {
            return null;
        }
        String rdn = dn.split("(?<!\\\\),", 2)[0];
        return rdn.substring(rdn.indexOf('=') + 1).trim();
    }

    /**
     * A binary GUID (as the source's binary attribute setting returns it) reads as lower-case hex;
     * a text GUID as it is. Null when the entry has none.
     */
    protected String getLdapGuid(Attributes attrs, String ldapGuidAttribute) throws NamingException {
        Attribute attr = attrs.get(ldapGuidAttribute);
        Object value = attr == null ? null : attr.get();
        if (value instanceof byte[] bytes) {
            return Hex.encodeHexString(bytes);
        }
        return (String) value;
    }

    /**
     * The entry's last change (AD whenChanged, else modifyTimestamp) in milliseconds since 1970,
     * to the second; 0 when the entry has none.
     */
    protected long getLdapModifyTime(Attributes attrs) throws NamingException {
        Attribute attr = attrs.get("whenChanged");
        if (attr == null) {
            attr = attrs.get("modifyTimestamp");
        }
        String value = attr == null ? null : text(attr.get());
        if (value == null || value.length() < 14) {
            return 0;
        }
        return LocalDateTime.parse(value.substring(0, 14), GENERALIZED_TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /**
     * The AD objectSid in its text form, e.g. "S-1-5-21-1004336348-1177238915-682003330-513".
     */
    protected String getObjectSid(Attributes attrs) throws NamingException {
        Attribute attr = attrs.get("objectSid");
        if (attr == null || !(attr.get() instanceof byte[] sid) || sid.length < 8) {
            return null;
        }
        long authority = 0;
        for (int i = 2; i < 8; i++) {
            authority = (authority << 8) | (sid[i] & 0xff);
        }
        StringBuilder text = new StringBuilder("S-").append(sid[0] & 0xff).append('-').append(authority);
        // the sub-authorities are 32-bit little-endian numbers
        for (int i = 8; i + 3 < sid.length; i += 4) {
            long subAuthority = (sid[i] & 0xff) | (sid[i + 1] & 0xff) << 8 | (sid[i + 2] & 0xff) << 16
                    | ((long) (sid[i + 3] & 0xff)) << 24;
            text.append('-').append(subAuthority);
        }
        return text.toString();
    }

    /**
     * The account name held in the id attribute, or null when it holds none.
     */
    protected String getSiteEscapeNameFromId(Attribute id) throws NamingException {
        String name = id.size() == 0 ? null : text(id.get());
        return name == null || name.isBlank() ? null : name.trim();
    }

    /**
     * Puts the source entry's values into mods under the repository attribute names: one value as
     * a String, several as a HashSet, none as "" (which clears the repository value on an update)
     * unless another source name already gave that repository attribute a value. Adds the GUID
     * and, where the source has them, the account name and disabled state.
     */
    protected void getUpdates(String[] attributeNames, String[] attributes, Attributes lAttrs, Map mods,
            String ldapGuidAttribute) throws NamingException {
        for (int i = 0; attributeNames != null && i < attributeNames.length; i++) {
            Attribute attr = lAttrs.get(attributeNames[i]);
            Object value = "";
            if (attr != null && attr.size() == 1) {
                value = text(attr.get());
            } else if (attr != null && attr.size() > 1) {
                Set<String> values = new HashSet<>();
                for (NamingEnumeration e = attr.getAll(); e.hasMore();) {
                    values.add(text(e.next()));
                }
                value = values;
            }
            if (!"".equals(value) || !mods.containsKey(attributes[i])) {
                mods.put(attributes[i], value);
            }
        }
        mods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LDAPGUID, getLdapGuid(lAttrs, ldapGuidAttribute));

        Attribute accountName = lAttrs.get("sAMAccountName");
        if (accountName != null) {
            mods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_SAM_ACCOUNT_NAME, text(accountName.get()));
        }
        Attribute loginDisabled = lAttrs.get("loginDisabled");
        if (loginDisabled != null) {
            mods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_DISABLED, text(loginDisabled.get()));
        }
        Attribute accountControl = lAttrs.get("userAccountControl");
        if (accountControl != null) {
            // bit 2 of userAccountControl marks a disabled AD account
            boolean disabled = (Integer.parseInt(text(accountControl.get())) & 2) == 2;
            mods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_DISABLED, Boolean.toString(disabled));
        }
    }

    private static String text(Object value) {
        return value instanceof byte[] bytes ? new String(bytes, StandardCharsets.UTF_8) : (String) value;
    }
}
