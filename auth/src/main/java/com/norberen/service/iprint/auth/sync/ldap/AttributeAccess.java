/*
 * Turns a map of sync values into JNDI Attributes for creating or updating LDAP entries.
 * setAttributeMapper must run first, because it resolves the configured LDAP attribute names that
 * buildAttributes compares map keys against. buildAttributes fills the caller's Attributes in
 * place and returns an ObjectParameters with the name, DNs, guid, modify time and last name that
 * the caller needs. buildGroupMembershipAttributes and buildContainer are separate helpers for
 * membership values and container objects.
 */
package com.norberen.service.iprint.auth.sync.ldap;

import com.norberen.service.iprint.auth.common.util.Validator;
import com.norberen.service.iprint.auth.sync.common.Container;
import com.norberen.service.iprint.auth.sync.repository.AttributeMapper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

public class AttributeAccess extends LdapAccess
{
    // Attribute mapped values
    AttributeMapper attributeMapper;
    /**
     * Each of these is null until setAttributeMapper runs, and equalsIgnoreCase(null) is false, so
     * no String key would match its special branch.
     */
    String principalNameAttribute;
    String localDnAttribute;
    String ldapGuidAttribute;
    String foreignDnAttribute;
    String foreignModifyTimeAttribute;
    String lastNameAttribute;
    String samAccountNameAttribute;
    String orgLocalDnAttribute;
    String principalDisabled;
    
    public void setAttributeMapper(AttributeMapper attributeMapper)
    {
        this.attributeMapper = attributeMapper;
        
        principalNameAttribute = attributeMapper.getAttributeName(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_NAME);
        localDnAttribute = attributeMapper.getAttributeName(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN);
        ldapGuidAttribute = attributeMapper.getAttributeName(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LDAPGUID);
        foreignDnAttribute = attributeMapper.getAttributeName(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_FOREIGN_DN);
        foreignModifyTimeAttribute = attributeMapper.getAttributeName(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_FOREIGN_MODIFY_TIME);
        lastNameAttribute = attributeMapper.getAttributeName(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LAST_NAME);
        samAccountNameAttribute = attributeMapper.getAttributeName(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_SAM_ACCOUNT_NAME);
        orgLocalDnAttribute = attributeMapper.getAttributeName(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_ORG_LOCAL_DN);
        principalDisabled = attributeMapper.getAttributeName(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_DISABLED);
    }
    
    /**
     * attributes is an output parameter: LDAP values are put into it, while ObjectParameters
     * collects values for the caller. AttributeKeys keys only set ObjectParameters fields and
     * never reach LDAP, and String keys are LDAP attribute names. isUpdate decides whether a
     * missing value becomes a clearing attribute (a BasicAttribute holding null) or is left out.
     */
    protected ObjectParameters buildAttributes(Attributes attributes, Map attr_map, boolean isUser, boolean isUpdate)
    {
        ObjectParameters objectParams = new ObjectParameters();
        
        // Iterate through the attribute map pairs
        Iterator<Map.Entry<Object,Object>> iterator = attr_map.entrySet().iterator();
        while(iterator != null && iterator.hasNext())
        {
            Map.Entry<Object,Object> attributePair = iterator.next();
            Object attribute = attributePair.getKey();
            Object value = attributePair.getValue();
            
            // Set up the ObjectParams parameter strings so we can return values
            // to the caller
            //
            // The target attributes uses strings, these are keys that indicate
            // values that are unique to the import process
            if (attribute instanceof SyncConstants.AttributeKeys)
            {
                // Keys are compared by reference, and an AttributeKeys key not listed here is
                // passed over with no effect.
                if (attribute == SyncConstants.AttributeKeys.FIELD_PRINCIPAL_NAME)
                    objectParams.name = (String)value;
                else if (attribute == SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN)
                    objectParams.localDn = (String)value;
                else if (attribute == SyncConstants.AttributeKeys.FIELD_PRINCIPAL_FOREIGN_DN)
                    objectParams.foreignDn = (String)value;
                else if (attribute == SyncConstants.AttributeKeys.FIELD_PRINCIPAL_ORG_LOCAL_DN)
                    objectParams.orgLocalDn = (String)value;
                else if (attribute == SyncConstants.AttributeKeys.FIELD_PRINCIPAL_DUPLICATE_DN)
                    objectParams.duplicateDn = (String)value;
            }
            else if (attribute instanceof String)
            {
                String attributeName = (String)attributePair.getKey();
                
                // The foreign DN goes both to the caller and to LDAP; the value must be a String
                // or null, or the cast throws.
                if (attributeName.equalsIgnoreCase(foreignDnAttribute)) // set foreignDn ourselves
                {
                    objectParams.foreignDn = (String)value;
                    attributes.put(new BasicAttribute(attributeName, (String)value));
                }
                else if (attributeName.equalsIgnoreCase(foreignModifyTimeAttribute)) // set foreignTime ourselves
                {
                    // The value must be a Long or null. Zero counts as missing: on an add the
                    // attribute is left out, and on an update it is cleared. A value of 12345 is
                    // stored as the string "12345".
                    objectParams.foreignModifyTime = (Long)value;
                    if (value == null || ((Long)value).longValue() ==0) // if null or 0
                    {
                        if (isUpdate)
                            attributes.put(new BasicAttribute(attributeName, null));
                    }
                    else 
                        attributes.put(new BasicAttribute(attributeName, value.toString()));
                }
                else if (attributeName.equalsIgnoreCase(ldapGuidAttribute)) // set guid ourselves
                {
                    // The guid is always reported to the caller, even on an update where it is not
                    // written.
                    objectParams.ldapGuid = (String)value;
                    // Only add the guid on an add, never on an update.
                    if (!isUpdate) // it will be either null or a valid string
                        attributes.put(new BasicAttribute(attributeName, (String)value));
                }
                else if ((attributeName.equalsIgnoreCase(samAccountNameAttribute) && !isUser) || // skip for groups
                         (attributeName.equalsIgnoreCase(principalDisabled) && !isUser))   // or principal disabled for groups
                {
                    // For groups these two attributes are dropped entirely; for users they fall
                    // through to the general branch below.
                    continue;
                }
                else
                {
                    // If this is a non-set-type, add to the attributes
                    if (value instanceof String && Validator.isNotEmptyString((String)value)) // if null or empty, just don't add it, avoid NamingException
                    {
                        // The last name is captured only for users and only when non-empty, which
                        // feeds the fallback after the loop.
                        if (attributeName.equalsIgnoreCase(lastNameAttribute) && isUser)
                            objectParams.lastName = (String)value;
                        attributes.put(new BasicAttribute(attributeName, (String)value));
                    }
                    else if (value instanceof HashSet)
                    {
                        // A HashSet becomes one multi-valued attribute. Each element is cast to
                        // String, so other types throw, and null elements are skipped. An empty
                        // set, or one holding only nulls, still puts an attribute with no values.
                        BasicAttribute basicAttribute = new BasicAttribute(attributeName);
                        Iterator valueSet = ((HashSet)value).iterator();
                        while(valueSet != null && valueSet.hasNext()) // null string entries are ignored
                        {
                            Object val = valueSet.next();
                            if (Validator.isNotNull((String)val))
                                basicAttribute.add(val);
                        }
                        attributes.put(basicAttribute);
                    }
                    else if (isUpdate) // null value
                    {
                        // Reached for null, an empty string or any other type. On an update this
                        // clears the attribute; on an add nothing is written.
                        attributes.put(new BasicAttribute(attributeName, null)); // set value to null to clear it
                    }
                }
            }
        }
        
        // If last name is empty for a user, just use name
        if (isUser && 
            Validator.isEmptyString(objectParams.lastName) && Validator.isNotEmptyString(objectParams.name))
        {
            // This runs after the loop, so map order does not matter. For example, a user named
            // "alpha" with no last name gets "alpha" written to the last-name attribute.
            objectParams.lastName = objectParams.name;
            attributes.put(new BasicAttribute(lastNameAttribute, objectParams.lastName));
        }
        
        return objectParams;
    }
    
    /**
     * Each member DN is written to both member and equivalentToMe, keeping the two lists equal.
     * Members must be Strings. A null or empty set returns an empty, case-insensitive Attributes
     * rather than null.
     */
    protected Attributes buildGroupMembershipAttributes(Set members)
    {
        Attributes membershipAttrs = new BasicAttributes(true);
        
        if (members != null && !members.isEmpty())
        {
            Attribute membersAttr = new BasicAttribute("member");
            Attribute equivalentToMeAttr = new BasicAttribute("equivalentToMe");
            Iterator iter = members.iterator();
            while (iter.hasNext())
            {
                String member = (String)iter.next();
                membersAttr.add(member);
                equivalentToMeAttr.add(member);
            }
            membershipAttrs.put(membersAttr);
            membershipAttrs.put(equivalentToMeAttr);
        }
        return membershipAttrs;
    }
    
    /**
     * Creates a new Container from the DN on every call, with no lookup or reuse.
     */
    protected Container buildContainer(String dn)
    {
        return new Container(dn);
    }
}
