/*
 * Reads and changes directory entries through JNDI contexts that come from the inherited base
 * class. Searches hand each result to a callback. Users and groups are created, updated, renamed
 * and deleted using attributes that buildAttributes fills, and it also returns the target DN, any
 * previous DN to rename from and any duplicate DN to delete first. The batch methods walk the
 * values of a map and report each entry's success or failure to a ResultConsumer instead of
 * stopping at the first error. Each operation opens its own context and closes it in a finally
 * block. Membership changes touch both the group entry and the groupMembership attribute of each
 * member.
 */
package com.norberen.service.iprint.auth.sync.ldap;

import com.norberen.service.iprint.auth.common.util.Validator;
import com.norberen.service.iprint.auth.sync.common.ActionCallback;
import com.norberen.service.iprint.auth.sync.common.Container;
import com.norberen.service.iprint.auth.sync.common.Group;
import com.norberen.service.iprint.auth.sync.common.LdapObject;
import com.norberen.service.iprint.auth.sync.common.ResultConsumer;
import com.norberen.service.iprint.auth.sync.common.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * Handles LDAP directory access for operations such as search, read, create, update, and delete operations for resources within LDAP objects (i.e users).
 * 
 */
public class DirectoryAccess extends AttributeAccess {

    /**
     * Invoke an LDAP search.
     * 
     * @return The LdapSearch object for the given search parameters
     */

    public LdapSearch search(SearchInfo searchInfo, String[] attributesToRead) throws NamingException {
        // Callers such as the callback variant below close the returned search once they have
        // finished iterating.
        return new LdapSearch(getLdapAccessInfo(), searchInfo, attributesToRead);
    }

    /**
     * Invoke an LDAP search. The SearchResult objects are retrieved. For each object the attributes are read and a callback method is invoked to receive a result summary of an LDAP object.
     * 
     * @param attributesToRead
     *            The names of the attributes to be read from each retrieved entry.
     * @param actionCallback
     *            The callback method to be invoked per retrieved LDAP object that has a GUID. A LdapObject object as received contains information for an LDAP object, such as: its DN, its GUID, if available the DN in
     *            the remote directory where the LDAP object was retrieved from
     * 
     * @return true when the search completed; failures are thrown as RuntimeException
     */

    public boolean search(SearchInfo searchInfo, String[] attributesToRead, ActionCallback actionCallback) {
        // Declared outside the try so the finally block can close the search even when iteration
        // throws; it stays null if the search was never created.
        LdapSearch ldapSearch = null;

        try {
            ldapSearch = search(searchInfo, attributesToRead);

            // Retrieve the next search result.
            for (Iterator<SearchResult> userIterator = ldapSearch.iterator(); userIterator.hasNext();) {

                SearchResult sr = userIterator.next();

                Attributes lAttrs = sr.getAttributes();
                String ldapGuid = null;
                // A missing GUID attribute leaves ldapGuid null, and the entry is then skipped
                // further down.
                Attribute ldapGuidAttr = lAttrs.get(this.ldapGuidAttribute);
                if (ldapGuidAttr != null) {
                    // Unlike the foreign attributes below, a failure here is not caught locally,
                    // so it reaches the outer catch and ends the whole search.
                    ldapGuid = (String) ldapGuidAttr.get();
                }

                String dn = ldapSearch.getDn(sr);

                String foreignDn = null;
                Attribute foreignDnAttr = lAttrs.get(this.foreignDnAttribute);
                if (foreignDnAttr != null) {
                    // A bad foreign DN is only logged, so the entry is still reported, with
                    // foreignDn left null.
                    try {
                        foreignDn = (String) foreignDnAttr.get();
                    } catch (Exception ex) {
                        logger.error("Exception: Cannot parse foreignDn.", ex);
                    }
                }

                Long foreignModifyTime = null;
                Attribute foreignModifyTimeAttr = lAttrs.get(this.foreignModifyTimeAttribute);
                if (foreignModifyTimeAttr != null) {
                    try {
                        // The stored text must be a plain decimal number, e.g. "12345" gives
                        // 12345L; any other text raises NumberFormatException, which is logged and
                        // leaves the value null.
                        foreignModifyTime = Long.valueOf((String) foreignModifyTimeAttr.get());
                    } catch (Exception ex) {
                        logger.error("Exception: Cannot parse foreignModifyTime.", ex);
                    }
                }

                // Entries whose GUID is null or empty are skipped without notice, so the callback
                // only ever sees objects that have a GUID.
                if (Validator.isNotEmptyString(ldapGuid)) {
                    LdapObject obj = new LdapObject(dn, ldapGuid, foreignDn, foreignModifyTime);
                    actionCallback.doAction(obj);
                }
            }
            return true;

        } catch (Exception ex) {
            // Any failure, including one thrown from the callback, becomes a RuntimeException, so
            // this method never returns false; callbacks already made for earlier entries stand.
            throw new RuntimeException(ex);

        } finally {

            if (ldapSearch != null) {
                ldapSearch.close();
            }

        }
    }

    /**
     * The map keys are ignored and each value is one user's attribute map. A failed user is
     * reported as false with its foreign DN, taken from the attribute map under
     * foreignDnAttribute, which may be null; the loop goes on and the method always returns true.
     */
    public boolean createMultipleUsers(Map users_map, ResultConsumer callback) {

        for (Iterator iter = users_map.values().iterator(); iter.hasNext();) {
            Map user_attr = (Map) iter.next();
            try {
                User newUser = createUser(user_attr);
                callback.accept(true, newUser);
            } catch (Exception ex) {
                String foreignDn = (String) user_attr.get(this.foreignDnAttribute);
                callback.accept(false, foreignDn);
            }
        }
        return true;
    }

    public User createUser(Map userAttr) {

        logger.debug("USER_CREATION");

        LdapContext ctx = null;

        ObjectParameters objectParams = null;

        try {
            // The true flag makes attribute IDs case-insensitive, so names that differ only in
            // case are treated as the same attribute.
            Attributes attributes = new BasicAttributes(true);

            Attribute objectClass = new BasicAttribute("objectClass");

            objectClass.add("inetOrgPerson");
            objectClass.add("organizationalPerson");
            objectClass.add("person");

            attributes.put(objectClass);

            // Fills attributes from userAttr and returns the DNs and GUID used below; the update
            // and group methods call the same helper with other flags.
            objectParams = buildAttributes(attributes, userAttr, true, false);

            ctx = getLdapContext();

            // An existing entry at duplicateDn is deleted before the new one is created; if the
            // create then fails, that deletion is not undone.
            if (Validator.isNotEmptyString(objectParams.duplicateDn)) {
                ctx.destroySubcontext(getCompositeName(objectParams.duplicateDn));
                logger.debug("Deleted duplicate user: " + objectParams.duplicateDn);
            }

            logger.debug("[Creating user] userDn: " + objectParams.localDn + " => foreignDn: " + objectParams.foreignDn);

            // The returned User is built from the computed DN and GUID, not read back from the
            // directory; new_ctx is closed only on this success path.
            DirContext new_ctx = ctx.createSubcontext(getCompositeName(objectParams.localDn), attributes);
            User newUser = new User(objectParams.localDn, objectParams.ldapGuid, objectParams.foreignDn);
            logger.info("User Created: " + objectParams.localDn + "[" + objectParams.foreignDn + "]");
            closeLdapContext(new_ctx);
            return newUser;
        } catch (Exception ex) {
            logger.error("Exception:", ex);
            throw new RuntimeException(ex);
        } finally {
            closeLdapContext(ctx);
        }
    }

    /**
     * Same loop as createMultipleUsers, but a success reports what updateUser returns, which is
     * the foreign DN and not the local one.
     */
    public Boolean updateMultipleUsers(Map users_map, ResultConsumer callback) {

        for (Iterator iter = users_map.values().iterator(); iter.hasNext();) {
            Map user_attr = (Map) iter.next();
            try {
                String userDn = updateUser(user_attr);
                callback.accept(true, userDn);
            } catch (Exception ex) {
                String userDn = (String) user_attr.get(this.foreignDnAttribute);
                callback.accept(false, userDn);
            }
        }
        return true;
    }

    public String updateUser(Map user_attrs) {

        logger.debug("USER_UPDATE");

        LdapContext ctx = null;

        ObjectParameters objectParams = null;
        Attributes attributes = null;

        try {
            attributes = new BasicAttributes(true);

            // The last flag is true here, unlike in createUser; no objectClass is added, so the
            // entry's object classes are left as they are.
            objectParams = buildAttributes(attributes, user_attrs, true, true);

            ctx = getLdapContext();

            // Rename happens only when a previous local DN is known and differs other than in
            // case; e.g. "cn=Ann,o=x" to "CN=Ann,o=x" is not renamed.
            if (Validator.isNotEmptyString(objectParams.orgLocalDn) && !objectParams.orgLocalDn.equalsIgnoreCase(objectParams.localDn)) {
                ctx.rename(getCompositeName(objectParams.orgLocalDn), getCompositeName(objectParams.localDn));
                logger.info("User moved from [" + objectParams.orgLocalDn + "] to [" + objectParams.localDn + "]");
            }

            // REPLACE_ATTRIBUTE overwrites the values of each attribute in the set and leaves
            // other attributes alone; it targets the new DN, so the rename above must run first.
            ctx.modifyAttributes(getCompositeName(objectParams.localDn), DirContext.REPLACE_ATTRIBUTE, attributes);
            logger.info("[User updated] dn: " + objectParams.localDn);

            return objectParams.foreignDn;

        } catch (Exception ex) {
            logger.error("Exception:", ex);
            throw new RuntimeException(ex);
        } finally {
            closeLdapContext(ctx);
        }
    }

    /**
     * Reads the current values at dn for the keys of attrMods and returns true at the first
     * requested value that differs; keys that are not strings are ignored.
     */
    public boolean requiresObjectUpdate(String dn, Map attrMods) {
        boolean needUpdate = false;
        LdapContext ctx = null;
        try {
            List attributesToRead = new ArrayList();
            for (Iterator iterator = attrMods.keySet().iterator(); iterator.hasNext();) {
                Object key = iterator.next(); // Object instead of String to avoid ClassCastException
                if (key instanceof String) {
                    attributesToRead.add((String) key);
                }
            }
            String[] attributes = new String[attributesToRead.size()];
            attributes = (String[]) attributesToRead.toArray(attributes);

            ctx = getLdapContext();
            Attributes lAttrs = ctx.getAttributes(getCompositeName(dn), attributes);
            for (Iterator<Map.Entry<Object, Object>> iterator = attrMods.entrySet().iterator(); (iterator != null && iterator.hasNext());) {
            	Map.Entry<Object, Object> attributePair = iterator.next();
                Object attribute = attributePair.getKey();
                Object modsValue = attributePair.getValue();
                if (attribute instanceof String) {
                    String attributeName = (String) attributePair.getKey();
                    Attribute localAttr = lAttrs.get(attributeName);
                    Object localAttrValue = null;
                    if (localAttr != null) {
                        // The attribute mapper decides the shape: multi-valued attributes yield a
                        // NamingEnumeration of all values, single-valued ones yield only the first
                        // value.
                        if (attributeMapper.isMultiValueAttribute(attributeName)) {
                            localAttrValue = localAttr.getAll();
                        } else {
                            localAttrValue = localAttr.get();
                        }
                    } else {
                        // An absent attribute counts as the empty string, so a mod value of ""
                        // matches it and any other value triggers an update.
                        localAttrValue = ""; // The attribute is not present in the search.
                    }
                    // String values are compared with equals, which is case-sensitive: "Smith"
                    // against "smith" triggers an update. A non-string local value falls to the
                    // multi-valued branch.
                    if (localAttrValue instanceof String) {
                        if (!localAttrValue.equals(modsValue)) {
                            needUpdate = true;
                        }
                    } else {
                        // multi-valued: check for requested values not yet present locally
                        if (modsValue instanceof HashSet) {
                            NamingEnumeration ne = null;
                            try {
                                // Works on a clone so the caller's set is untouched. Each stored
                                // value is removed from the clone, and anything left over is a
                                // requested value not yet present: stored {a,b} with mods {a}
                                // needs no update, mods {a,c} leaves c and needs one.
                                HashSet modHashSet = (HashSet) ((HashSet) modsValue).clone();
                                ne = (NamingEnumeration) localAttrValue;
                                while (hasMore(ne, true)) {
                                    Object obj = ne.next();
                                    if (obj != null) {
                                        if (obj instanceof String) {
                                            String value = (String) obj;
                                            if (modHashSet.contains(value)) {
                                                modHashSet.remove(value);
                                            }
                                        }
                                    }
                                }
                                // ignore the empty value
                                if (modHashSet.contains("")) {
                                    // Without this step, a set holding only "" would always force
                                    // an update.
                                    modHashSet.remove("");
                                }
                                if (!modHashSet.isEmpty()) {
                                    needUpdate = true;
                                }
                            } finally {
                                if (ne != null) {
                                    ne.close();
                                }
                            }
                        } else { // HashSet check
                            // Any mod value that is not a HashSet, compared against a non-string
                            // local value, always counts as a needed update.
                            needUpdate = true;
                        }
                    }
                }
                if (needUpdate == true) {
                    // Stops at the first difference; later attributes are not read.
                    break;
                }
            }
        } catch (Exception ex) {
            // Any failure is answered with true so that the caller goes on and applies the update.
            needUpdate = true;
            logger.info("Exception" + ex);
        } finally {
            closeLdapContext(ctx);
        }
        return needUpdate;
    }

    public Group createGroup(Map group_attrs) {

        // Follows the same steps as createUser, with group object classes and both buildAttributes
        // flags false.
        logger.debug("GROUP_CREATION");

        LdapContext ctx = null;

        ObjectParameters objectParams = null;
        Attributes attributes = null;

        try {
            attributes = new BasicAttributes(true);
            Attribute objectClass = new BasicAttribute("objectClass");
            objectClass.add("groupOfNames");
            objectClass.add("nestedGroupAux");
            objectClass.add("top");
            attributes.put(objectClass);

            objectParams = buildAttributes(attributes, group_attrs, false, false);
            ctx = getLdapContext();

            if (Validator.isNotEmptyString(objectParams.duplicateDn)) {
                ctx.destroySubcontext(getCompositeName(objectParams.duplicateDn));
                logger.debug("Deleted duplicate group: " + objectParams.duplicateDn);
            }

            logger.debug("[Creating group] groupDn: " + objectParams.localDn + " => foreignDn: " + objectParams.foreignDn);

            DirContext new_ctx = ctx.createSubcontext(getCompositeName(objectParams.localDn), attributes);
            Group newGroup = new Group(objectParams.localDn, objectParams.ldapGuid, objectParams.foreignDn);

            logger.info("Group created: " + objectParams.localDn + "[" + objectParams.foreignDn + "]");

            closeLdapContext(new_ctx);
            return newGroup;
        } catch (NameAlreadyBoundException ex) {
            throw new RuntimeException(ex);

        } catch (NamingException ex) {
            logger.error("Exception: ", ex);
            throw new RuntimeException(ex);

        } catch (Exception ex) {
            logger.error("Exception: ", ex);
            // Precise rethrow lets this compile without a throws clause, because the only checked
            // exceptions in the try are NamingExceptions, which the earlier catches take.
            throw ex;

        } finally {
            closeLdapContext(ctx);
        }
    }

    public String updateGroup(Map group_attrs) {

        logger.debug("GROUP_UPDATE");

        LdapContext ctx = null;

        ObjectParameters objectParams = null;

        try {

            Attributes attributes = new BasicAttributes(true);

            Attribute objectClass = new BasicAttribute("objectClass");

            objectClass.add("groupOfNames");
            objectClass.add("nestedGroupAux");
            objectClass.add("top");

            // Since the update uses REPLACE_ATTRIBUTE, putting objectClass here sets the entry's
            // object classes to exactly these three values.
            attributes.put(objectClass);

            objectParams = buildAttributes(attributes, group_attrs, false, true);

            ctx = getLdapContext();

            if (Validator.isNotEmptyString(objectParams.orgLocalDn) && !objectParams.orgLocalDn.equalsIgnoreCase(objectParams.localDn)) {
                ctx.rename(getCompositeName(objectParams.orgLocalDn), getCompositeName(objectParams.localDn));
                logger.debug("Group moved from [" + objectParams.orgLocalDn + "] to [" + objectParams.localDn + "]");
            }

            ctx.modifyAttributes(getCompositeName(objectParams.localDn), DirContext.REPLACE_ATTRIBUTE, attributes);
            // Logs the foreign DN, while the modify above used the local one.
            logger.debug("[Group updated] dn: " + objectParams.foreignDn);

            return objectParams.foreignDn;

        } catch (NamingException ex) {
            logger.error("Exception: ", ex);
            throw new RuntimeException(ex);

        } catch (Exception ex) {
            logger.error("Exception: ", ex);
            throw ex;

        } finally {
            closeLdapContext(ctx);
        }
    }


    
    /**
     * Map keys are ignored; a failed delete is reported as false with the local DN from the
     * object's map, and the loop continues.
     */
    public void deleteMultipleObjects(Map objects, ResultConsumer callback) {

        List errors = new ArrayList();

        for (Iterator iter = objects.values().iterator(); iter.hasNext();) {
            Map obj_attr = (Map) iter.next();
            try {
                String dn = deleteObject(obj_attr);
                callback.accept(true, dn);
            } catch (Exception ex) {
                String dn = (String) obj_attr.get(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN);
                callback.accept(false, dn);
            }
        }
        return;
    }

    public String deleteObject(Map obj_map) {

        logger.debug("OBJECT_DELETION");

        LdapContext ctx = null;
        String dn = null;

        try {
            // The entry to remove is taken only from the local-DN key; other entries in obj_map
            // are not used.
            dn = (String) obj_map.get(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN);

            ctx = getLdapContext();

            ctx.destroySubcontext(getCompositeName(dn));

          
            return dn;

        } catch (NamingException ex) {
            logger.error("Exception: ", ex);
            throw new RuntimeException(ex);

        } catch (Exception ex) {
            logger.error("Exception: ", ex);
            throw ex;

        } finally {
            closeLdapContext(ctx);
        }
    }

  
    /**
     * Merges the values of all requested member attributes into one set of escaped member DNs; a
     * null array means the configured groupMemberAttributes.
     */
    public Set getMembership(String groupDn, String[] memberAttributes) {

        logger.debug("GET_MEMBERSHIP for dn: " + groupDn);

        LdapContext ctx = null;

        try {

            if (memberAttributes == null) {
                // The clone keeps the configured array from being shared with the caller through
                // the parameter.
                memberAttributes = this.groupMemberAttributes.clone();
            }

            ctx = getLdapContext();

            Attributes lAttrs = ctx.getAttributes(getCompositeName(groupDn), memberAttributes);
            // Case-insensitive ordering merges DNs that differ only in case, e.g. "cn=A,o=x" under
            // one attribute and "CN=a,o=x" under another give one entry, the first one seen.
            Set foundMembers = new TreeSet(String.CASE_INSENSITIVE_ORDER);

            for (int i = 0; i < memberAttributes.length; i++) {

                Attribute memberAttr = lAttrs.get(memberAttributes[i]);

                if (memberAttr != null) {
                    if (memberAttr.get() != null && memberAttr.size() != 0) {
                        for (NamingEnumeration ne = memberAttr.getAll(); hasMore(ne, true); /* */) {
                            Object obj = ne.next();
                            if (obj != null) {
                                if (obj instanceof String) {
                                    String memberDN = (String) obj;
                                    // The set holds each DN in the form getEscapeDn returns, not
                                    // as it was stored on the group.
                                    memberDN = getEscapeDn(memberDN);
                                    foundMembers.add(memberDN);
                                }
                            }
                        }
                    }
                }
            }

            return foundMembers;

        } catch (Exception ex) {

            logger.error("Exception: getMembership() failed for: " + groupDn, ex);
            // The cause is only logged; the thrown exception carries just the message.
            throw new RuntimeException("Could not get group members for: " + groupDn);

        } finally {
            closeLdapContext(ctx);
        }
    }

    /**
     * Invoke ldap to updated an existing or new relationship between a group object and the group members.
     * 
     * @param groupDn
     *            The DN of the group whose membership is updated.
     * @param newMembers
     *            The DNs of the members to be added as group members.
     * @param remMembers
     *            The DNs of the members to be removed as group members.
     * @return true if the update succeeded; failures are thrown as RuntimeException
     */

    public boolean updateGroupMembership(String groupDn, Set newMembers, Set remMembers) {

        logger.debug("GROUP_MEMBER_UPDATE [dn:" + groupDn + "]");
        
        LdapContext ctx = null;

        try {
            /*
             * build the membership attributes to add and to remove
             */
            Attributes newMembershipGroupAttrs = buildGroupMembershipAttributes(newMembers);
            // Both sets go through the same builder; adds are applied before removes, first on the
            // group entry and then on each member.
            Attributes remMembershipGroupAttrs = buildGroupMembershipAttributes(remMembers);

            ctx = getLdapContext();

            // If either group-side change fails, the member-side updates below are skipped and the
            // failure is wrapped.
            ctx.modifyAttributes(getCompositeName(groupDn), DirContext.ADD_ATTRIBUTE, newMembershipGroupAttrs);
            ctx.modifyAttributes(getCompositeName(groupDn), DirContext.REMOVE_ATTRIBUTE, remMembershipGroupAttrs);

            // The helper opens a second context while ctx is still open here.
            modifyUserMembershipAttributes(DirContext.ADD_ATTRIBUTE, groupDn, newMembers);
            modifyUserMembershipAttributes(DirContext.REMOVE_ATTRIBUTE, groupDn, remMembers);
            
            return true;

        } catch (Exception ex) {
            logger.error("Exception: updateGroupMembership() failed for: " + groupDn, ex);
            throw new RuntimeException("Could not update group memberships for: " + groupDn, ex);

        } finally {
            closeLdapContext(ctx);
        }
    }

    /**
     * Update the membership attributes for each user that are members of this group
     * 
     * @param mod_opp
     *            The modification operation to perform
     * @param groupDn
     *            The dn of the group
     * @param members
     *            The DNs of the members to modify
     */

    private void modifyUserMembershipAttributes(int mod_opp, String groupDn, Set members) {

        // An empty set opens no context and changes nothing.
        if (!members.isEmpty()) {

            String member;

            LdapContext ctx = null;

            try {
                Attributes userMembershipAttrs = new BasicAttributes(true);

                // One attribute holding groupDn is reused for every member: with ADD_ATTRIBUTE it
                // adds groupDn to the member's groupMembership, with REMOVE_ATTRIBUTE it removes
                // that value.
                Attribute groupMembershipAttr = new BasicAttribute("groupMembership", groupDn);

                userMembershipAttrs.put(groupMembershipAttr);

                ctx = getLdapContext();

                for (Iterator iter = members.iterator(); iter.hasNext();) {
                    member = (String) iter.next();

                    try {
                        /* update the "groupMembership attribute for the member */
                        ctx.modifyAttributes(getCompositeName(member), mod_opp, userMembershipAttrs);

                    } catch (Exception ex) {
                        // A failing member is logged without the exception and skipped, so the
                        // others are still updated and the group change is not rolled back.
                        logger.warn("Could not update membership attributes for dn: " + member);
                    }
                }

            } catch (Exception ex) {
                logger.error("Exception: Could not update membership attributes");
                throw new RuntimeException(ex);
            } finally {
                closeLdapContext(ctx);
            }
        }
    }

    public List getAllContainers(String baseDn) {
        List containerList = new LinkedList();
        LdapSearch ldapSearch = null;

        try {
            int i = 0;

            // The filter matches entries having any one of seven container-type object classes.
            String filter = "(|(objectclass=organization)(objectclass=organizationalUnit)" + "(objectclass=container)(objectclass=domain)"
                    + "(objectclass=country)(objectclass=locality)" + "(objectclass=builtinDomain))";

            SearchInfo searchInfo = new SearchInfo(baseDn, filter, true);
            ldapSearch = new LdapSearch(getLdapAccessInfo(), searchInfo, null);

            // Retrieve the next search result.
            for (Iterator<SearchResult> iterator = ldapSearch.iterator(); iterator.hasNext();) {

                SearchResult sr = iterator.next();

                String dn = ldapSearch.getDn(sr);

                // Each container is built from its DN alone; no attributes of the entry are used.
                containerList.add(buildContainer(dn));
            }

        } catch (Exception ex) {

            // Failures are logged and thrown, so the containers found so far are never taken for
            // all of them.
            logger.error("Exception", ex);
            throw new RuntimeException(ex);
        } finally {
            if (ldapSearch != null) {
                ldapSearch.close();
            }
        }

        return containerList;
    }

    /**
     * Use the given parameters to create an LDAP container.
     * 
     * @return The Container object containing the specifics of the container created
     */

    public Container createContainer(String containerDn) {

        Container newContainer = null;
        LdapContext ctx = null;
        Attributes attributes = null;
        Attribute objectClass = new BasicAttribute("objectClass");

        try {
            ctx = getLdapContext();
            attributes = new BasicAttributes(true);

            // The object class comes from the type of the first RDN: the text before the first
            // "=", lowercased, e.g. "OU=Sales,o=x" gives "ou". A DN without "=" makes substring
            // throw StringIndexOutOfBoundsException, which the NamingException catch does not
            // handle, so it propagates unwrapped.
            String key = containerDn.substring(0, containerDn.indexOf("="));
            String objectClassValue = ObjectClassMap.getObjectClass(key.toLowerCase());

            objectClass.add(objectClassValue);
            objectClass.add("top");
            attributes.put(objectClass);

            DirContext new_ctx = ctx.createSubcontext(getCompositeName(containerDn), attributes);
            // The returned container is built from the given DN, not read back from the directory.
            newContainer = buildContainer(containerDn);

            closeLdapContext(new_ctx);

        } catch (NamingException ex) {
            logger.error("Exception while createContainer(): ", ex);
            // Only NamingException is wrapped; runtime exceptions pass through, and ctx is still
            // closed in finally.
            throw new RuntimeException("LDAP exception creating container.", ex);
        } finally {
            closeLdapContext(ctx);
        }
        return newContainer;
    }
    
    
   
    /**
     * Invoke a paged LDAP search and print the DN of each result.
     */
    public void Search_legacy(SearchInfo searchInfo, String[] attributesToRead) throws NamingException {
        String baseDn = searchInfo.getBaseDn();
        String filter = searchInfo.getFilterWithoutCRLF();

        // Searches the whole subtree or only the direct children of the base DN, depending on the
        // search info.
        int scope = searchInfo.isSearchSubtree() ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE;

        byte[] cookie = null;

        LdapContext ctx = null;

        try {
            ctx = getLdapContext();

            // Count and time limits of 0 mean no limit; the two false flags ask for no returned
            // objects and no link dereferencing.
            SearchControls sch = new SearchControls(scope, 0, 0, attributesToRead, false, false);

            // Paging is switched on for ctx before the first search, so each pass of the do loop
            // reads one page.
            activateLdapPageResults(ctx);

            int total_records = 0;

            do {

                int numResultsProcessed = 0;

                logger.debug("About to call ctx.search()");

                NamingEnumeration results = ctx.search(getCompositeName(baseDn), filter, sch);
                try {

                    while (hasMore(results, true)) {

                        Attributes lAttrs = null;
                        long startRecord = 0;
                        numResultsProcessed++;

                        SearchResult sr = (SearchResult) results.next();
                        String userName = sr.getNameInNamespace();

                        String fixedUpUserName = fixupName(userName);
                         
                        fixedUpUserName = fixedUpUserName.trim();

                        lAttrs = sr.getAttributes();
                        String dn = getDistinguishedName(ctx, sr);
                        
                 
                       
                        // Each result's DN is only printed; nothing is collected or returned.
                        System.out.println("Result: " + dn);
                    }

                } catch (PartialResultException ex) {
                    // A PartialResultException ends only this page; the loop still goes on to the
                    // cookie check.
                    System.out.println("Records still present. Get next page results.");
                    // Completed the results of this page
                }

                // reactivate paging; an empty cookie ends the loop
                cookie = reactivateLdapPageResults(ctx);

            } while (cookie != null && cookie.length != 0);

        } catch (Exception ex) {
            // Failures are logged and not rethrown, so the caller cannot tell an error from a
            // completed search.
            logger.error("Exeption", ex);
        } finally {
            closeLdapContext(ctx);
        }
    }
}
