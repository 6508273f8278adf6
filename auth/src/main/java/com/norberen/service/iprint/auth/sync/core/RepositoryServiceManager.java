/*
 * Passes repository and attribute-mapping calls to one LdapRepositoryService, so code that depends
 * on RepositoryService or AttributeMapper reaches the LDAP-backed repository through this Spring
 * bean. Each method that has a body returns the delegate's result unchanged and adds no checks or
 * conversion of its own. init() hands the repository details from LdapSyncConfig to the delegate's
 * configure method.
 */
package com.norberen.service.iprint.auth.sync.core;

import com.norberen.service.iprint.auth.sync.common.ActionCallback;
import com.norberen.service.iprint.auth.sync.common.Container;
import com.norberen.service.iprint.auth.sync.common.Group;
import com.norberen.service.iprint.auth.sync.common.ResultConsumer;
import com.norberen.service.iprint.auth.sync.common.User;
import com.norberen.service.iprint.auth.sync.config.LdapSyncConfig;
import com.norberen.service.iprint.auth.sync.ldap.SyncConstants;
import com.norberen.service.iprint.auth.sync.repository.AttributeMapper;
import com.norberen.service.iprint.auth.sync.repository.AttributeSet;
import com.norberen.service.iprint.auth.sync.repository.LdapRepositoryService;
import com.norberen.service.iprint.auth.sync.repository.RepositoryService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 
 * Serves as an interface to the repository service
 * implementations. LdapRepositoryService here.
 * 
 *
 */
@Service("repositoryServiceManager")

public class RepositoryServiceManager implements RepositoryService, AttributeMapper {

	 	/**
	 	 * Spring field injection runs after construction, so the instance created by this
	 	 * initializer is replaced by the injected LdapRepositoryService before the bean is used.
	 	 */
	 	@Autowired
	    private LdapRepositoryService ldapRepositoryService = new LdapRepositoryService();
 
	    @Autowired
	    LdapSyncConfig ldapSyncConfig;
	    
	    /**
	     * Must run after injection: it reads both ldapSyncConfig and the injected
	     * ldapRepositoryService, and either one is still null or the uninjected instance before
	     * then.
	     */
	    protected void init() {
	    	ldapRepositoryService.configure(ldapSyncConfig.getRepoDetails());
	    }
	    
    	/**
    	 * Both default mappings come straight from the delegate, so changing the LDAP attribute
    	 * names means changing LdapRepositoryService, not this class.
    	 */
    	@Override
		  public Map getDefaultUserAtributeMapping() {
			  return ldapRepositoryService.getDefaultUserAtributeMapping();
		    }
	    
	    @Override
	    public Map getDefaultGroupAtributeMapping(){
	    	return ldapRepositoryService.getDefaultGroupAtributeMapping();
	    }
	    
	    @Override
	    public String getAttributeName(SyncConstants.AttributeKeys attributeKey) {
	    	return ldapRepositoryService.getAttributeName(attributeKey);
	    }
	    
	    @Override
	    public boolean isMultiValueAttribute(String attributeName) {
	    	return ldapRepositoryService.isMultiValueAttribute(attributeName); 
	    }
	    
	    @Override
	    public AttributeSet createAttributeSet() {
	    	return ldapRepositoryService.createAttributeSet();
	    }
	
	    
	    @Override
	    public boolean findAllUsers(ActionCallback actionCallback) {
	    	return ldapRepositoryService.findAllUsers(actionCallback);
	    } 
	    
	    @Override
	    public boolean findAllGroups(ActionCallback actionCallback) {
	    	return ldapRepositoryService.findAllGroups(actionCallback);
	    } 
	    
	    @Override
	    public List getAllContainers() {
	    	return ldapRepositoryService.getAllContainers();
	    } 
	    
	    @Override
	    public boolean createMultipleUsers(Map users_map, ResultConsumer callback) {
	    	return ldapRepositoryService.createMultipleUsers(users_map, callback);
	    }
	    
	    @Override
	    public User createUser(Map user_attrs) {
	    	return ldapRepositoryService.createUser(user_attrs);
	    }
	    
	    @Override
	    public Group createGroup(Map group_attrs) {
	    	return ldapRepositoryService.createGroup(group_attrs);
	    }
	    
	    @Override
	    public Container createContainer(String containerDn){
	    	return ldapRepositoryService.createContainer(containerDn);
	    }

	    @Override
	    public void updateContainer() {}
	    
	    @Override
		  public Boolean updateMultipleUsers(Map users_map, ResultConsumer callback) {
			  return ldapRepositoryService.updateMultipleUsers(users_map, callback);
		    }
	    
	    @Override
		  public String updateUser(Map user_attrs) {
			  return ldapRepositoryService.updateUser(user_attrs);
		    }
	    
	    @Override
	    public String updateGroup(Map group_attrs) {
	    	return ldapRepositoryService.updateGroup(group_attrs);
	    }
	    
	    @Override
	    public Set getMembership(String groupDn) {
			return ldapRepositoryService.getMembership(groupDn);
	    	
	    }
	    
	    /**
	     * Members to add and members to remove arrive as two separate sets and are passed on
	     * together in a single delegate call.
	     */
	    @Override
	    public boolean updateGroupMembership(String groupDn, Set newMembers, Set remMembers) {
			return ldapRepositoryService.updateGroupMembership(groupDn, newMembers, remMembers);
	    	
	    }
	    
	    @Override
	    public void deleteMultipleObject(Map objects, ResultConsumer callback) {
	    	ldapRepositoryService.deleteMultipleObject(objects, callback);
	    }
	    
	    @Override
	    public void deleteUser() {}
	    
	    @Override
	    public void deleteGroup() {}
	    
	    @Override
	    public void deleteContainer() {}
	    
	    /**
	     * Returns the delegate's answer on whether the attribute changes in attrMods differ from
	     * the stored object at dn.
	     */
	    @Override
	    public boolean requiresObjectUpdate(String dn, Map attrMods) {
	    	return ldapRepositoryService.requiresObjectUpdate(dn, attrMods);
	    }
  
}
