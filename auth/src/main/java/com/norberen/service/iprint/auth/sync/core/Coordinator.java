/*
 * Abstract base for syncing LDAP users or groups into the repository: it extends LdapSync, adds
 * attribute mappings by sync type when configured, and wraps RepositoryServiceManager calls. Each
 * successful create, update or delete is recorded both in the in-memory LdapSyncResults and
 * through SyncResultsService. createUsers, updateUsers, createGroup and updateGroup first call
 * commitContainers, so containers queued through ContainerCoordinator.record exist before objects
 * are written into them. These methods log repository failures instead of throwing them;
 * subclasses supply loadObjects and clear.
 */
package com.norberen.service.iprint.auth.sync.core;

import com.norberen.service.iprint.auth.sync.common.ActionCallback;
import com.norberen.service.iprint.auth.sync.common.Group;
import com.norberen.service.iprint.auth.sync.common.User;
import com.norberen.service.iprint.auth.sync.config.LdapConnectionConfig;
import com.norberen.service.iprint.auth.sync.config.LdapSyncConfig;
import com.norberen.service.iprint.auth.sync.ldap.LdapSync;
import com.norberen.service.iprint.auth.sync.ldap.SyncConstants;
import com.norberen.service.iprint.auth.sync.repository.AttributeSet;
import com.norberen.service.iprint.auth.sync.services.SyncResultsService;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class Coordinator extends LdapSync {

	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	protected LdapSyncConfig ldapSyncConfig;

	@Autowired
	protected RepositoryServiceManager repositoryServiceManager;
	
	@Autowired
	protected ContainerCoordinator containerCoordinator;
	
	@Autowired
	protected LdapSyncResults ldapSyncResults;
	
	@Autowired
	protected SyncResultsService syncResultsService;

	abstract void loadObjects();

	abstract void clear();

	@Override
	protected void configureSync(LdapConnectionConfig config) {
		super.configureSync(config);

		// For user syncs, the repository's default mappings are added before the mappings from the
		// LDAP configuration; group syncs get only the default group mappings.
		if(ldapSyncType==SyncConstants.LdapSyncType.SYNC_USER)
		{
			addMapping(repositoryServiceManager.getDefaultUserAtributeMapping());
			addMapping(getLdapConfig().getMappings());
		}
		else if(ldapSyncType==SyncConstants.LdapSyncType.SYNC_GROUP)
			addMapping(repositoryServiceManager.getDefaultGroupAtributeMapping());

		// Whether a full sync is required is read from SyncResultsService each time the sync is
		// configured.
		dbFullSyncRequired = syncResultsService.getFullSyncRequired();
		
		logger.debug("sync configured");
	}
	
	void commitContainers()
	{
		//write any recently recorded containers to the repository
		containerCoordinator.commit();
	}
	
	AttributeSet getNewAttributeSet()
	{
		return repositoryServiceManager.createAttributeSet();
	}
	
	String getAttributeName(SyncConstants.AttributeKeys attributeKey)
	{
		return repositoryServiceManager.getAttributeName(attributeKey);
	}
	
	boolean findUsersFromRepository(ActionCallback actionCallback)
    {
        return repositoryServiceManager.findAllUsers(actionCallback);
    }
    
    boolean findGroupsFromRepository(ActionCallback actionCallback)
    {
        return repositoryServiceManager.findAllGroups(actionCallback);
    }
    
	void createUsers(Map<String, Map> users_new, Consumer<User> refresh_user)
	{
		try
		{
			commitContainers();
			// The callback runs once per user; on success with a User, the optional refresh_user
			// callback runs before the user's foreign DN is recorded as added, and on failure a
			// String result is taken as the DN and logged.
			repositoryServiceManager.createMultipleUsers(users_new, (success, resObj) -> {
				if(success && resObj instanceof User newUser)
				{
					if (refresh_user != null)
						refresh_user.accept(newUser);
	
					try {
						// Errors while recording results are caught and dropped here, so the rest
						// of the callback still runs.
						ldapSyncResults.getAddedUsers().addResult(newUser.getForeignDn());
						syncResultsService.updateAddedUser(newUser.getForeignDn());
					}catch (Exception e) {
					}
				}
				else {
					if(resObj instanceof String foreignDn)
						logger.error("Failed to create user: " + foreignDn);
				}
				
			});
		}
		catch(Exception ex)
		{
			logger.error("Exception:", ex);
		}
	}

	private User createUser(Map user_new)
	{
		try
		{
			return repositoryServiceManager.createUser(user_new);
		}
		catch(Exception ex)
		{
			logger.error("Exception:");
			throw ex;
		}
	}

	void updateUsers(Map<Long, Map> users_update)
	{
		try {
			commitContainers();
			repositoryServiceManager.updateMultipleUsers(users_update, (success, resObj) -> {
				if(success)
				{
					// Here resObj is taken as the user's DN in both branches; only successful
					// updates are counted as modified.
					String userDn = (String) resObj;
					try {
						ldapSyncResults.getModifiedUsers().addResult(userDn);
						syncResultsService.updateModifiedUser(userDn);
					}catch (Exception e) {
					}
				}
				else {
					String userDn = (String) resObj;
					logger.error("Failed to update user: " + userDn);
				}
			});
		} 
		catch (Exception ex) 
		{
			logger.error("Exception:", ex);
		}
	}

	protected boolean requiresObjectUpdate(String dn, Map attrMods)
	{
		return repositoryServiceManager.requiresObjectUpdate(dn, attrMods);
	}

	private boolean updateUser (Map user_update)
	{
		return false;
	}

	Group createGroup(String ssName, Map group_new)
	{
		Group newGroup = null;
		try
		{
			commitContainers();
			
			newGroup=repositoryServiceManager.createGroup(group_new);
		}
		catch(Exception ex)
		{
			logger.error("Exception while creating Group:", ex);
		}
		
		// Results are recorded only when creation returned a group; a failed creation is logged
		// above and null is returned.
		if (newGroup != null)
		{
			try {
				ldapSyncResults.getAddedGroups().addResult(newGroup.getForeignDn());
				syncResultsService.updateAddedGroup(newGroup.getForeignDn());
			}catch (Exception e) {
			}
		}
		
		return newGroup;
	}

	void updateGroup(Long groupId, Map groupMods)
	{
		try
		{
			commitContainers();
			
			String groupDn = repositoryServiceManager.updateGroup(groupMods);
			// A group counts as modified here only when the mods carry a non-null
			// FIELD_PRINCIPAL_ORG_LOCAL_DN value; membership changes are counted separately in
			// updateGroupMembership.
			if (groupMods.get(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_ORG_LOCAL_DN)!= null)
			{
				try {
					ldapSyncResults.getModifiedGroups().addResult(groupDn);
					syncResultsService.updateModifiedGroup(groupDn);
				}catch (Exception e) {
				}
			}
		}
		catch (Exception ex)
		{
			logger.error("Exception while updating Group", ex);
		}
	}
	
	void deleteUsers(Map obj)
	{
		try
		{
			// Deletions skip commitContainers, since no new container is needed; each successful
			// String result is recorded as a deleted user DN.
			repositoryServiceManager.deleteMultipleObject(obj, (success, resObj) -> {
				if(success && resObj instanceof String userDn)
				{
					try {
						ldapSyncResults.getDeletedUsers().addResult(userDn);
						syncResultsService.updatedDeletedUser(userDn);
					}catch (Exception e) {
					}
				}
				else {
					String failedDn = (String) resObj;
					logger.error("Failed to delete user: " + failedDn);
				}
			});
		}
		catch(Exception ex)
		{
			logger.error("Exception while deleting Users:", ex);
		}
	}
	
	void deleteGroups(Map obj)
	{
		try
		{
			// Same flow as deleteUsers, but successful DNs are recorded as deleted groups.
			repositoryServiceManager.deleteMultipleObject(obj, (success, resObj) -> {
				if(success && resObj instanceof String groupDn)
				{
					try {
						ldapSyncResults.getDeletedGroups().addResult(groupDn);
						syncResultsService.updatedDeletedGroup(groupDn);
					}catch (Exception e) {
					}
				}
				else {
					String failedDn = (String) resObj;
					logger.error("Failed to delete group: " + failedDn);
				}
			});
		}
		catch(Exception ex)
		{
			logger.error("Exception while deleting Groups:", ex);
		}
	}
	
	Set getMembership(String groupDn)
	{
		return repositoryServiceManager.getMembership(groupDn);
	}
	
	boolean updateGroupMembership(String groupDn, Set newMembers, Set remMembers)
	{
		// ret stays false if the repository call throws, so a failed update is never recorded; the
		// debug line is written whenever the call returns, even when it returns false.
		boolean ret=false;
		try {
			ret = repositoryServiceManager.updateGroupMembership(groupDn, newMembers, remMembers);
			logger.debug("Membership updated for group: " + groupDn);
		}
		catch (Exception ex)
		{
			logger.error("Membership update failed for: " + groupDn, ex);
		}
		
		try
		{
			// A successful membership change counts as a group modification in both result stores.
			if (ret)
			{
				ldapSyncResults.getModifiedGroups().addResult(groupDn);
				syncResultsService.updateModifiedGroup(groupDn);
			}
		}
		catch (Exception e) {
		}
		return ret;
	}
}
