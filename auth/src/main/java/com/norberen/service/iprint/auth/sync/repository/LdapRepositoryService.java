/*
 * Adapts the sync RepositoryService and AttributeMapper contracts to an LDAP directory by
 * forwarding calls to two collaborators built in the constructor. Attribute naming and mapping go
 * to one LdapAttributeMapper, while searches, creates, updates, membership changes and bulk
 * deletes go to one DirectoryAccess. configure hands that same mapper to DirectoryAccess, and the
 * searches here take their attribute names from it too, so both sides use one set of names.
 * updateContainer and the three single-object deletes have empty bodies.
 */
package com.norberen.service.iprint.auth.sync.repository;

import com.norberen.service.iprint.auth.sync.common.ActionCallback;
import com.norberen.service.iprint.auth.sync.common.Container;
import com.norberen.service.iprint.auth.sync.common.Group;
import com.norberen.service.iprint.auth.sync.common.ResultConsumer;
import com.norberen.service.iprint.auth.sync.common.User;
import com.norberen.service.iprint.auth.sync.ldap.DirectoryAccess;
import com.norberen.service.iprint.auth.sync.ldap.SearchInfo;
import com.norberen.service.iprint.auth.sync.ldap.SyncConstants;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * The Spring bean name is ldapRepositoryService, and Spring builds it with the no-argument
 * constructor.
 */
@Service("ldapRepositoryService")
public class LdapRepositoryService implements RepositoryService, AttributeMapper {

    /**
     * Shared by every directory call on this instance; its settings arrive only through configure.
     */
    private DirectoryAccess directoryAccess;

    /**
     * One instance serves the AttributeMapper methods, the search attribute lists and each
     * AttributeSet, and after configure it also serves DirectoryAccess.
     */
    private LdapAttributeMapper ldapAttributeMapper;

    /**
     * Both collaborators are created here rather than injected, so each service instance owns its
     * own pair.
     */
    public LdapRepositoryService() {
        directoryAccess = new DirectoryAccess();
        ldapAttributeMapper = new LdapAttributeMapper();
    }

    /**
     * The mapper is handed over before configure, so DirectoryAccess already has it when the
     * repository details are applied.
     */
    public void configure(Map repoDetails) {
        directoryAccess.setAttributeMapper(ldapAttributeMapper);
        directoryAccess.configure(repoDetails);
    }

    @Override
    public Map getDefaultUserAtributeMapping() {
        return ldapAttributeMapper.getDefaultUserAtributeMapping();
    }

    @Override
    public Map getDefaultGroupAtributeMapping() {
        return ldapAttributeMapper.getDefaultGroupAtributeMapping();
    }

    @Override
    public String getAttributeName(SyncConstants.AttributeKeys attributeKey) {
        return ldapAttributeMapper.getAttributeName(attributeKey);
    }

    @Override
    public boolean isMultiValueAttribute(String attributeName) {
        return ldapAttributeMapper.isMultiValueAttribute(attributeName);
    }

    @Override
    public AttributeSet createAttributeSet() {
        // Returns a new AttributeSet on each call, bound to the shared mapper.
        return new AttributeSet(ldapAttributeMapper);
    }

    @Override
    public boolean findAllUsers(ActionCallback actionCallback) {
        // An empty base DN goes into SearchInfo unchanged, and this class sets no narrower search
        // root.
        String baseDn = "";
        // Matches Person, orgPerson and inetOrgPerson entries, but never objects of class
        // computer.
        String filter = "(|(&(!(objectClass=computer))(|(objectClass=Person)(objectClass=orgPerson)(objectClass=inetOrgPerson))))";
        // Names come from the mapper: businessCategory, foreignDn and foreignModifyTime. A key the
        // mapper lacks would put null into this array.
        String[] attributesToRead = {getAttributeName(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LDAPGUID), getAttributeName(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_FOREIGN_DN), getAttributeName(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_FOREIGN_MODIFY_TIME)};
        // Both searches in this class pass true as the third SearchInfo argument.
        SearchInfo searchInfo = new SearchInfo(baseDn, filter, true);

        // Returns the boolean from DirectoryAccess as it is, and passes actionCallback through for
        // DirectoryAccess to use.
        return directoryAccess.search(searchInfo, attributesToRead, actionCallback);
    }

    @Override
    public boolean findAllGroups(ActionCallback actionCallback) {
        String baseDn = "";
        // Matches container classes such as domain, organizationalUnit, country and locality as
        // well as group classes, so the callback receives both kinds.
        String filter = "(|(objectclass=container)(objectclass=domain)(objectclass=organization)(objectclass=organizationalUnit)"
                + "(objectclass=organizationalRole)(objectclass=country)(objectclass=locality)(objectclass=group)(objectclass=groupWiseDistributionList)(objectclass=groupOfNames))";
        // Groups read only the GUID and DN, with no modify time.
        String[] attributesToRead = {getAttributeName(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LDAPGUID), getAttributeName(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_FOREIGN_DN)};
        SearchInfo searchInfo = new SearchInfo(baseDn, filter, true);

        return directoryAccess.search(searchInfo, attributesToRead, actionCallback);
    }

    @Override
    public List getAllContainers() {
        String baseDn = "";
        // Uses the same empty base DN as the two searches.
        return directoryAccess.getAllContainers(baseDn);
    }

    @Override
    public boolean createMultipleUsers(Map users_map, ResultConsumer callback) {
        // The ResultConsumer is passed straight through, and the boolean outcome is returned
        // unchanged.
        return directoryAccess.createMultipleUsers(users_map, callback);
    }

    @Override
    public User createUser(Map user_attrs) {
        // Returns the User from DirectoryAccess without changing it.
        return directoryAccess.createUser(user_attrs);
    }

    @Override
    public Group createGroup(Map group_attrs) {
        return directoryAccess.createGroup(group_attrs);
    }

    @Override
    public Container createContainer(String containerDn) {
        return directoryAccess.createContainer(containerDn);
    }

    @Override
    public Boolean updateMultipleUsers(Map users_map, ResultConsumer callback) {
        // Unlike createMultipleUsers, this returns a boxed Boolean, passed through unchanged.
        return directoryAccess.updateMultipleUsers(users_map, callback);
    }

    @Override
    public String updateUser(Map user_attrs) {
        return directoryAccess.updateUser(user_attrs);
    }

    @Override
    public String updateGroup(Map group_attrs) {
        return directoryAccess.updateGroup(group_attrs);
    }

    @Override
    public Set getMembership(String groupDn) {
        // Every membership lookup passes null as the second argument.
        return directoryAccess.getMembership(groupDn, null);
    }

    @Override
    public boolean updateGroupMembership(String groupDn, Set newMembers, Set remMembers) {
        // Additions and removals reach DirectoryAccess together in one call.
        return directoryAccess.updateGroupMembership(groupDn, newMembers, remMembers);
    }

    /**
     * Does nothing. Containers are only created, through createContainer.
     */
    @Override
    public void updateContainer() {
    }

    @Override
    public void deleteMultipleObject(Map objects, ResultConsumer callback) {
        // This is the only delete that reaches DirectoryAccess. Each entry in objects is handled
        // there, and results go to callback.
        directoryAccess.deleteMultipleObjects(objects, callback);
    }

    /**
     * Single deletes do nothing. Removal goes through deleteMultipleObject.
     */
    @Override
    public void deleteUser() {
    }

    @Override
    public void deleteGroup() {
    }

    @Override
    public void deleteContainer() {
    }

    @Override
    public boolean requiresObjectUpdate(String dn, Map attrMods) {
        // Whether dn needs the changes in attrMods is decided entirely by DirectoryAccess.
        return directoryAccess.requiresObjectUpdate(dn, attrMods);
    }


}
