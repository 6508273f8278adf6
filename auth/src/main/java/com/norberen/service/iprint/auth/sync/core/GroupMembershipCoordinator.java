/*
 * Reads an Active Directory group's members and turns them into membership changes.
 * getGroupMembershipFromAD finds the group by its GUID and reads its member attribute in ranged
 * chunks. getPrimaryGroupMembershipFromAD then adds users whose primary group is this group, found
 * with a paged search, and the combined DNs come back as an Enumeration. syncMembership maps those
 * DNs to stored rows through dnUsers, dnGroups and the container coordinator, and updateMembership
 * compares the result with the stored membership. dnUsers must be supplied through setDnUsers
 * before syncMembership runs, and clear() empties only dnGroups.
 */
package com.norberen.service.iprint.auth.sync.core;

import com.norberen.service.iprint.auth.common.util.CollectionUtil;
import com.norberen.service.iprint.auth.common.util.Validator;
import com.norberen.service.iprint.auth.sync.config.LdapConnectionConfig;
import com.norberen.service.iprint.auth.sync.ldap.LdapAccess;
import com.norberen.service.iprint.auth.sync.ldap.SearchInfo;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GroupMembershipCoordinator extends Coordinator {

    /**
     * getClass() is the runtime class, so log lines carry the concrete subclass name.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    // group dn -> group row, case insensitive
    Map dnGroups = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    /**
     * Has no default value, so syncMembership throws NullPointerException on its first member if
     * setDnUsers was never called.
     */
    Map dnUsers;

    /**
     * Keeps a reference to the caller's map, so entries added to it later are seen here as well.
     */
    protected void setDnUsers(Map dnUsers) {
        this.dnUsers = dnUsers;
    }

    protected GroupMembershipCoordinator() {
        super();
    }

    @Override
    void clear() {
        dnGroups.clear();
    }

    /**
     * Get group membership from AD, including the primary group members.
     */
    public Enumeration getGroupMembershipFromAD(
                                        String guid,
                                        String objectSid,
                                        String name,
                                        LdapConnectionConfig ldapConfig,
                                        SearchInfo searchInfo) {
        String[] returnedAtts;
        String tmp;
        NamingEnumeration answer = null;
        boolean done = false;
        String search;
        int scope, step, start, finish;
        LdapContext ctx = null;
        SearchControls searchCtls;
        StringBuffer ldapFilterGuid;
        Hashtable listOfMembers = null;

        // A missing guid, config or search info returns null without searching; a null name only
        // skips the log line.
        if (guid == null || ldapConfig == null || searchInfo == null) {
            return null;
        }

        if (name != null)
            logger.info("Reading membership for group: " + name);

        // Each DN is both key and value, so a DN returned twice, in two ranges or also by the
        // primary group search, is kept once; keys compare case sensitively.
        listOfMembers = new Hashtable();

        try {
            // The context opened here is closed in the finally block whether the reads succeed or
            // fail.
            ctx = getLdapContext(ldapConfig);

            if (searchInfo.isSearchSubtree()) {
                scope = SearchControls.SUBTREE_SCOPE;
            } else {
                scope = SearchControls.ONELEVEL_SCOPE;
            }

            searchCtls = new SearchControls();
            searchCtls.setSearchScope(scope);

            // escape each hex byte of the guid for the filter
            ldapFilterGuid = new StringBuffer();
            // A backslash goes before every even-indexed character, so "a1b2" becomes "\a1\b2",
            // one escaped byte per hex pair.
            for (int i = 0; i < guid.length(); i++) {
                if (i % 2 == 0) {
                    ldapFilterGuid.append('\\');
                }

                ldapFilterGuid.append(guid.charAt(i));
            }

            search = "(" + ldapConfig.getLdapGuidAttribute() + "=" + ldapFilterGuid.toString() + ")";

            // narrow the search with the configured filter
            String filter = searchInfo.getFilterWithoutCRLF();
            if (!Validator.isNull(filter)) {
                // The group must match both the GUID term and the configured filter.
                search = "(&" + search + filter + ")";
            }

            // read the member attribute in ranges of 500 values
            step = 500;
            start = 0;
            finish = step - 1;
            done = false;

            // Each pass assumes it is the last and only clears done when the returned range names
            // a numeric upper bound.
            while (!done) {
                done = true;

                tmp = start + "-" + finish;
                // The first pass asks for "member;Range=0-499", and later passes shift both
                // bounds.
                returnedAtts = new String[]{"member;Range=" + tmp};
                searchCtls.setReturningAttributes(returnedAtts);
                answer = ctx.search(getCompositeName(searchInfo.getBaseDn()), search, searchCtls);

                // Only the first search result is read; if no group matches, the loop ends with an
                // empty list.
                if (hasMore(answer, true)) {
                    SearchResult next = (SearchResult) answer.next();
                    Attributes attrs = next.getAttributes();
                    Attribute attr;
                    if (attrs != null) {
                        NamingEnumeration ne = attrs.getAll();

                        if (hasMore(ne, true)) {
                            attr = (Attribute) ne.next();

                            String id = attr.getID();

                            // a range id ending in '*' is the last chunk; otherwise
                            // continue after the upper bound of the returned range
                            if (id != null && !id.endsWith("*")) {
                                // For an id such as "member;range=0-499", the text after the dash
                                // is "499", so the next request covers 500-999.
                                int dash = id.indexOf('-');
                                if (dash > 0 && (dash + 1) < id.length()) {
                                    String num = id.substring(dash + 1);
                                    // A non-numeric bound throws, and the catch below turns the
                                    // whole result into null.
                                    int root = Integer.valueOf(num).intValue();

                                    start = root + 1;
                                    finish = start + (step - 1);
                                    done = false;
                                }
                            }

                            String elm;
                            NamingEnumeration listOfAttrValues = attr.getAll();
                            // Values that are not Strings are ignored.
                            while (hasMore(listOfAttrValues, true)) {
                                Object obj = listOfAttrValues.next();
                                if (obj != null && obj instanceof String) {
                                    elm = (String) obj;
                                    listOfMembers.put(elm, elm);
                                }
                            }
                            if (listOfAttrValues != null) {
                                listOfAttrValues.close();
                            }
                        }
                        if (ne != null) {
                            ne.close();
                        }
                    }
                }

                if (answer != null) {
                    answer.close();
                }
            }
        } catch (Exception ex) {
            // Any failure, including opening the context, yields null instead of a partial list,
            // and the primary group lookup is then skipped.
            logger.error("In getGroupMembershipFromAD(), exception: ", ex);
            listOfMembers = null;
        } finally {
            try {
                if (ctx != null) {
                    ctx.close();
                }
            } catch (Exception ex2) {
                logger.error("in getGroupMembershipFromAD(), ctx.close() threw an exception: ", ex2);
            }
        }

        // managing the primary group membership
        if (listOfMembers != null)
            getPrimaryGroupMembershipFromAD(listOfMembers, guid, objectSid, ldapConfig);

        // A RuntimeException from the primary group lookup leaves the method before this line, so
        // no partial list is returned.
        return (null != listOfMembers) ? listOfMembers.keys() : null;
    }

    /**
     * Members whose primaryGroupID equals the last part of the group's objectSid do not appear in
     * the member attribute, so they are found with a separate paged user search. For example,
     * "S-1-5-21-...-513" gives "513". A failure of the search is thrown as RuntimeException, which
     * fails the group sync, so the members found so far are never stored as the whole membership.
     */
    private void getPrimaryGroupMembershipFromAD(
            Hashtable listOfMembers,
            String guid,
            String objectSid,
            LdapConnectionConfig ldapConfig) {
        // Size of each paged result set asked from the server.
        int pageSize = 500;
        int index;
        String groupId = null;  // get the most right part of the objectSid ...
        LdapContext ldapContext = null;
        byte[] cookie = null;

        // Invalid input returns without changing the member table.
        if (listOfMembers == null || guid == null || objectSid == null || ldapConfig == null) {
            logger.error("in getPrimaryGroupMembershipFromAD(), invalid parameter");
            return;
        }

        boolean makeSyncFullGroup = true;

        // With no dash, or with a dash as the last character, groupId stays null and the method
        // returns after logging.
        index = objectSid.lastIndexOf('-');
        if (index != -1 && index + 1 < objectSid.length()) {
            groupId = objectSid.substring(index + 1);
        }

        if (groupId == null || groupId.length() == 0) {
            logger.error("in getPrimaryGroupMembershipFromAD(), unable to get the group id for group: " + objectSid);
            return;
        }

        // When not syncing all groups, only the Domain Users group
        // (primary group id 513) is synced; any other group returns immediately.
        if (!makeSyncFullGroup) {
            if (!groupId.equalsIgnoreCase("513")) {
                return;
            }
        }

        logger.info("Getting primary group membership for group: " + objectSid);
        try {
            NamingEnumeration results = null;
            SearchResult sr = null;
            String memberDN;
            String[] atts = new String[1];

            atts[0] = "sAMAccountName";

            ldapContext = getLdapContext(ldapConfig);

            // Each configured user search runs separately, and all of their hits go into the same
            // member table.
            for (SearchInfo searchInfo : ldapConfig.getUserSearches()) {

                String userFilter = searchInfo.getFilterWithoutCRLF();
                // A user search whose filter fails Validator.isNotNull is skipped without running
                // a primary group search.
                if (Validator.isNotNull(userFilter)) {

                    String searchFilter = "(primaryGroupID=" + groupId + ")";
                    searchFilter = "(&" + searchFilter + userFilter + ")";

                    int scope;
                    if (searchInfo.isSearchSubtree()) {
                        scope = SearchControls.SUBTREE_SCOPE;
                    } else {
                        scope = SearchControls.ONELEVEL_SCOPE;
                    }

                    // Zero count and time limits mean no limit, and only sAMAccountName is
                    // requested for each hit.
                    SearchControls sch = new SearchControls(scope, 0, 0, atts, false, false);

                    logger.info("\tSearching for primary group membership in base dn: " + searchInfo.getBaseDn());

                    try {
                        // pagination
                        Control[] ctls = new Control[1];
                        // The paging control is marked critical, and it stays on the context for
                        // the searches that follow.
                        ctls[0] = new PagedResultsControl(pageSize, true);
                        ldapContext.setRequestControls(ctls);
                    } catch (IOException ex) {
                        logger.error("Call to new PagedResultsControl() threw an exception: ", ex);
                    }

                    // One page is read per pass, and the cookie from the response decides whether
                    // another page follows.
                    do {
                        results = ldapContext.search(searchInfo.getBaseDn(), searchFilter, sch);

                        while (hasMore(results, true)) {
                            sr = (SearchResult) results.next();
                            String userName = sr.getNameInNamespace();

                            // FULL DN
                            String relativeName = userName.trim();
                            // When the result is relative and the context has a non-empty name,
                            // the context name is appended to build the member DN.
                            if (sr.isRelative() && !"".equals(ldapContext.getNameInNamespace())) {
                                memberDN = relativeName + "," + ldapContext.getNameInNamespace().trim();
                            } else {
                                memberDN = relativeName;
                            }

                            listOfMembers.put(memberDN, memberDN);
                        }

                        // A null or empty cookie ends the paging for this user search.
                        cookie = this.parseControls(ldapContext.getResponseControls());
                        if (results != null) {
                            results.close();
                            results = null;
                        }

                        try {
                            // pagination
                            PagedResultsControl prCtrl = new PagedResultsControl(pageSize, cookie, true);
                            // The next search sends the cookie back so the server continues after
                            // the last page.
                            ldapContext.setRequestControls(new Control[]{prCtrl});
                        } catch (IOException ex) {
                            cookie = null;
                            logger.error("Call to PagedResultsControl() threw an exception: ", ex);
                        }
                    } while (cookie != null && cookie.length != 0);
                }
            }
        } catch (Exception ex1) {
            // A partial member list must not be taken as complete, so the failure is passed on.
            throw new RuntimeException(ex1);
        } finally {
            // Errors while closing are ignored so they cannot hide the outcome of the search.
            if (ldapContext != null) {
                try {
                    ldapContext.close();
                } catch (NamingException ex2) {
                    // do nothing
                }
            }
        }
    }

    protected void syncMembership(Long groupId, String groupDn, Enumeration enumMembers) throws NamingException {

        ContainerCoordinator.ContainerInfo containerInfo = null;
        String memberDn, mDn;
        Object uRow[];
        // Case-insensitive, so one member reached through DNs that differ only in case is counted
        // once.
        Set members = new TreeSet(String.CASE_INSENSITIVE_ORDER);
        if (enumMembers != null) {
            while (enumMembers.hasMoreElements()) {
                mDn = (String) enumMembers.nextElement();
                // Lookups use the trimmed and escaped form of the DN.
                mDn = LdapAccess.getEscapeDn(mDn.trim());
                // Users are tried first, then groups, then containers, and the first row found
                // wins.
                uRow = (Object[]) dnUsers.get(mDn);
                if (uRow == null) {
                    uRow = (Object[]) dnGroups.get(mDn);
                }
                if (uRow == null) {
                    uRow = containerCoordinator.get(mDn, true);
                }
                // A DN with no row, or whose row has no element 1, is left out of the membership.
                if (uRow == null || uRow[1] == null) {
                    continue;
                }
                // Element 3 of the row is stored, not the incoming DN.
                memberDn = (String) uRow[3];
                members.add(memberDn);
            }
        }
        // A null enumeration gives an empty set, which is still compared with the stored
        // membership.
        updateMembership(groupDn, members);
    }


    protected void updateMembership(final String groupDn, Set newMembers) {

        // newM gets what CollectionUtil.differences returns for new against old, and remM gets it
        // for old against new.
        Set oldMembers = getMembership(groupDn);

        Set newM = CollectionUtil.differences(newMembers, oldMembers);
        Set remM = CollectionUtil.differences(oldMembers, newMembers);

        // When both sets are empty, updateGroupMembership is not called.
        if (!newM.isEmpty() || !remM.isEmpty()) {
            updateGroupMembership(groupDn, newM, remM);
        }
    }
}
