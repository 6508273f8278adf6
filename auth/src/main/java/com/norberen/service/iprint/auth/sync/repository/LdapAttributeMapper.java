/*
 * Holds fixed attribute-name tables for LDAP sync. A static initializer fills them once, and every
 * instance shares them. The methods only read the tables, either returning the map or set object
 * itself or looking up one entry.
 */
package com.norberen.service.iprint.auth.sync.repository;

import com.norberen.service.iprint.auth.sync.ldap.SyncConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LdapAttributeMapper implements AttributeMapper {

    /**
     * Keys are the user attribute names accepted as input and values the name each resolves to, so
     * aliases collapse: gn and givenName both give givenName, surname and sn both give sn.
     */
    private static final Map<String, String> userAttributeMapping = new HashMap<String, String>();

    private static final Set<String> userIdAttributes;

    private static final Map<String, String> groupAttributeMapping;

    /**
     * Keys are SyncConstants.AttributeKeys values; the SAM account name and user id keys both
     * resolve to uid.
     */
    private static final Map<Object, String> attributeKeyMap;

    /**
     * Only uid is listed, so isMultiValueAttribute is true for uid alone and false for any other
     * name, including null.
     */
    private static final Set<String> multiValueAttributes;


    static {
        userAttributeMapping.put("mail", "mail");
        userAttributeMapping.put("gn", "givenName");
        userAttributeMapping.put("givenName", "givenName");
        userAttributeMapping.put("sn", "sn");
        userAttributeMapping.put("surname", "sn");
        userAttributeMapping.put("telephoneNumber", "telephoneNumber");
        userAttributeMapping.put("description", "description");
        userAttributeMapping.put("userPrincipalName", "uid");

        userIdAttributes = new HashSet<String>();
        userIdAttributes.add("sAMAccountName");
        userIdAttributes.add("userPrincipalName");
        userIdAttributes.add("mail");

        groupAttributeMapping = new HashMap<String, String>();
        groupAttributeMapping.put("cn", "cn");

        attributeKeyMap = new HashMap<Object, String>();
        attributeKeyMap.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LDAPGUID, "businessCategory");
        attributeKeyMap.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_FOREIGN_DN, "foreignDn");
        attributeKeyMap.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_FOREIGN_MODIFY_TIME, "foreignModifyTime");
        attributeKeyMap.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_SAM_ACCOUNT_NAME, "uid");
        attributeKeyMap.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_DISABLED, "loginDisabled");
        attributeKeyMap.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LAST_NAME, "sn");
        attributeKeyMap.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_USER_ID, "uid");

        multiValueAttributes = new HashSet<String>();
        multiValueAttributes.add("uid");
    }


    public LdapAttributeMapper() {
    }

    @Override
    public Map getDefaultUserAtributeMapping() {
        // Returns the shared static map itself, so a caller that modifies it changes the mapping
        // for every instance.
        return userAttributeMapping;
    }

    public Set getDefaultUserExternalAttributes() {
        // The key set is a live view of the shared map; removing a name from it removes that
        // mapping.
        return userAttributeMapping.keySet();
    }

    public String getDefaultUserInternalAttribute(String externalAttribute) {
        // Returns null for a name absent from the table, for example cn.
        return userAttributeMapping.get(externalAttribute);
    }

    @Override
    public Map getDefaultGroupAtributeMapping() {
        return groupAttributeMapping;
    }

    @Override
    public String getAttributeName(SyncConstants.AttributeKeys attributeKey) {
        // Returns null for any key not put in the static block.
        return attributeKeyMap.get(attributeKey);
    }

    @Override
    public boolean isMultiValueAttribute(String attributeName) {
        return multiValueAttributes.contains(attributeName);
    }
}
