/*
 * Sets up local directory accounts as administrators for the print manager and driver store
 * entries, and keeps a database record of each one. After injection, on the appliance platform
 * only, it points the repository service at the proxy credentials, creates the two admin groups
 * and grants them ACL rights. createLdapAdmin resolves the foreign DN through the sync service,
 * sets and verifies a generated local password, adds the DN to both groups and then stores the
 * record. Removal replaces the password with a random one and drops the memberships before the
 * record is deleted.
 */
package com.norberen.service.iprint.auth.admin.services;

import com.norberen.service.iprint.auth.admin.model.LdapAdminInfo;
import com.norberen.service.iprint.auth.admin.model.LdapAdminStatus;
import com.norberen.service.iprint.auth.admin.persistence.model.LdapAdminUser;
import com.norberen.service.iprint.auth.admin.persistence.model.ServiceUser;
import com.norberen.service.iprint.auth.common.ErrorConstants;
import com.norberen.service.iprint.auth.common.application.PlatformType;
import com.norberen.service.iprint.auth.common.config.AppConfigs;
import com.norberen.service.iprint.auth.common.exceptions.AuthorizationException;
import com.norberen.service.iprint.auth.common.ldap.LdapConfig;
import com.norberen.service.iprint.auth.common.ldap.LdapHelper;
import com.norberen.service.iprint.auth.common.ldap.LocalLdapRepo;
import com.norberen.service.iprint.auth.sync.ldap.SyncConstants;
import com.norberen.service.iprint.auth.sync.persistence.model.UserInfo;
import com.norberen.service.iprint.auth.sync.repository.LdapRepositoryService;
import com.norberen.service.iprint.auth.sync.services.SyncAuthService;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.naming.NameAlreadyBoundException;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.NoSuchAttributeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ldapAdminConfigService")
public class LdapAdminConfigService {
	
	  protected static final Logger log =  LoggerFactory.getLogger(LdapAdminConfigService.class);
	  
	  
	  /**
	   * Tells updateAdminGroupMembership whether the DN goes into the add set or the remove set.
	   */
	  enum LdapOperationType {
		  	LDAP_OP_ADD,
		  	LDAP_OP_REMOVE
	  	}	
	  private static int       SUCCESS = 0;
	  private static int       ERROR   = -1;
	     
	  /**
	   * Each default object gets an entry-rights ACL for its matching admin group in
	   * configureAdminGroups.
	   */
	  private static  String PSM_DN_DEFAULT     = "cn=print_manager,o=iPrintAppliance";
	  private static  String IDS_DN_DEFAULT     = "cn=driver_store,o=iPrintAppliance";
	  /**
	   * Every provisioned admin is a member of both groups; updateAdminGroupMembership always
	   * changes the two together.
	   */
	  private static  String PSM_ADMINGROUP_DN     = "cn=admingroup_iprint_psm,o=iPrintAppliance";
	  private static  String IDS_ADMINGROUP_DN     = "cn=admingroup_iprint_ids,o=iPrintAppliance";
	  /**
	   * createServiceUser compares this with the User-Agent header, ignoring case; any other or
	   * missing header is refused.
	   */
	  private static String USER_AGENT_MC 	= "MC";
	  
	  /**
	   * generatePassword raises any shorter request to 12; each new admin's local password uses
	   * 15.
	   */
	  private final int MIN_PASSWORD_LENGTH = 12;
	  private final int DEFAULT_PASSWORD_LENGTH = 15;
	  
	  @Autowired
	  SyncAuthService syncAuthService;
	  
	  @Autowired
	  LdapAdminDBModule ldapAdminDBModule;
	  
	  @Autowired
	  private LocalLdapRepo localLdapRepo;
	  
	  @Autowired
	  private AppConfigs appConfigs;
	  
	  @Autowired
	  LdapRepositoryService ldapRepositoryService;
	  
	  /**
	   * Runs once after injection; on any platform other than APPLIANCE, no groups or ACLs are set
	   * up.
	   */
	  @PostConstruct
	  private void initialize() {
		  if(appConfigs.getCurrentPlatform() == PlatformType.APPLIANCE)
			  configureAdminGroups();
	  }
	  
	  /**
	   * The repository service must be configured first, because createGroup and
	   * updateGroupMembership go through it, while the ACL steps open their own connections. Each
	   * step handles its own "already exists" case, so repeating this on every start is harmless.
	   * A failure while reading the config or configuring the service is logged and does not stop
	   * startup.
	   */
	  private void configureAdminGroups() {
		  try {	
				log.info("LdapAdminConfigService::configureAdminGroups: Configuring LdapAdmin groups");
		  	  	LdapConfig ldapConfig = localLdapRepo.getLdapConfig();
		  	  	Map<String, String> repoDetails = new HashMap<String, String>();
		  	  	repoDetails.put("ldapUrl", ldapConfig.getUrl());
		  	  	repoDetails.put("userName", ldapConfig.getProxyUser());
		  	  	repoDetails.put("passWord", ldapConfig.getProxyPassword());
		  	  	ldapRepositoryService.configure(repoDetails);
		  	  	
		  	  	LDAPCreateGroup(PSM_ADMINGROUP_DN);
		  	  	LDAPCreateGroup(IDS_ADMINGROUP_DN);
		  	  	
		  	  	LDAPUpdateObjectACL(PSM_DN_DEFAULT,PSM_ADMINGROUP_DN);
		  	  	LDAPUpdateObjectACL(IDS_DN_DEFAULT,IDS_ADMINGROUP_DN);
		  	  	LDAPAddTrusteeAsSupervisor("",PSM_ADMINGROUP_DN);
			  }
			  catch(Exception ex) {
				  log.error("LdapAdminConfigService::configureAdminGroups:Exception: ", ex);
			  }
		 }
	  
	  /**
	   * On an unknown foreign DN this returns STATUS_ERROR with ERROR_OBJECT_NOT_FOUND.
	   * checkAdminUser overwrites newAdminInfo with the synced values, so the fields copied below
	   * come from the sync record, not from the caller.
	   */
	  public LdapAdminStatus createLdapAdmin(LdapAdminInfo newAdminInfo){
		  LdapAdminStatus status = new LdapAdminStatus(ErrorConstants.STATUS_ERROR);
		  try {
			  status = checkAdminUser(newAdminInfo);
			  if(status.getStatus() != ErrorConstants.STATUS_SUCCESS)
				  return status;
			  
			  LdapAdminUser newAdminUser = new LdapAdminUser();
			  newAdminUser.setForeignDn(newAdminInfo.getForeignDn());
			  newAdminUser.setGuid(newAdminInfo.getGuid());
			  newAdminUser.setTypelessName(newAdminInfo.getTypelessName());
			  newAdminUser.setFullName(newAdminInfo.getFullName());
			  newAdminUser.setLocalDn(newAdminInfo.getLocalDn());
			  // The password is generated before the duplicate check; for an existing admin it is
			  // dropped and the directory password stays unchanged.
			  newAdminUser.setLocalPassword(generatePassword(DEFAULT_PASSWORD_LENGTH));

			  // If Admin already exists do not create again
			  LdapAdminUser existingAdminUser = findLdapAdminByGuid(newAdminUser.getGuid());
			  // The reply is built from the stored record, but localCn comes from the fresh sync
			  // lookup.
			  if(existingAdminUser != null) {
				  log.info("User is already configured as LDAP Admin:" + newAdminUser.getForeignDn());
				  LdapAdminInfo existindAdminInfo = new LdapAdminInfo(existingAdminUser);
				  existindAdminInfo.setLocalCn(newAdminInfo.getLocalCn());
				  status.setLdapAdminInfo(existindAdminInfo);
				  status.setStatus(ErrorConstants.STATUS_SUCCESS);
				  return status;
			  }
			  
			  // The password is set and confirmed by a bind before any membership or DB change; if
			  // this fails, nothing else is touched.
			  if(!updateLdapPassword(newAdminUser.getLocalDn(), newAdminUser.getLocalPassword())) {
				  status.setStatus(ErrorConstants.STATUS_ERROR);
				  return status;
			  }
			  // A membership error that is not tolerated skips the DB save, and the catch below
			  // returns STATUS_ERROR.
			  updateAdminGroupMembership(newAdminUser.getLocalDn(), LdapOperationType.LDAP_OP_ADD);
			  
			  // The DB module encrypts the password and sets localPassword to null on the returned
			  // object, so createdAdminInfo is built from that object after the null is set.
			  LdapAdminUser adminUser =  ldapAdminDBModule.createLdapAdmin(newAdminUser);
			  LdapAdminInfo createdAdminInfo = new LdapAdminInfo(adminUser);
			  status.setLdapAdminInfo(createdAdminInfo);
			  status.setStatus(ErrorConstants.STATUS_SUCCESS);
			  
		  }catch(Exception e) {
		  	// Any exception, including one from the DB save, ends in STATUS_ERROR, with only the
		  	// message logged.
		  	log.warn(e.getMessage());
		  	status.setStatus(ErrorConstants.STATUS_ERROR);
		  }
		  return status;
	  }
	  
	  /**
	   * Creates a group entry with only its DN set. An existing group arrives as a wrapped
	   * NameAlreadyBoundException and is logged at debug; other errors are logged and not
	   * rethrown.
	   */
	  void LDAPCreateGroup(String newGroupDn) {
		  try {
	            HashMap group_map = new HashMap();
	            group_map.put( SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN, newGroupDn );
	            ldapRepositoryService.createGroup( group_map );
	        } catch ( Exception ex ) {
	        	if(ex.getCause() instanceof NameAlreadyBoundException )
	        		log.debug("LDAP admin group already Exists: " + newGroupDn);
	        	else
	        		log.error("Exception: ", ex);
	        }
	  }
	  
	  /**
	   * Applies the same one-DN add or remove set to the PSM group and then to the IDS group. An
	   * AttributeInUseException cause is tolerated for both operations; a NoSuchAttributeException
	   * cause is tolerated only when removing. Any other failure is logged and rethrown, and a
	   * failure on the PSM group means the IDS group is never updated.
	   */
	  void updateAdminGroupMembership(String adminDn, LdapOperationType ldapOpration) {
		  try {
			  HashSet newMemSet = new HashSet();
			  HashSet remMemSet = new HashSet();
			  if(ldapOpration == LdapOperationType.LDAP_OP_ADD)
				  newMemSet.add(adminDn);
			  else
				  remMemSet.add(adminDn);
			  try {
		  		  ldapRepositoryService.updateGroupMembership(PSM_ADMINGROUP_DN, newMemSet, remMemSet);
			  }catch(Exception ex) {
				  if(ex.getCause() instanceof AttributeInUseException)
	            		log.debug("LdapAdminConfigService::updateAdminGroupMembership: [ALREADY_EXISTS] PSM_ADMINGROUP_DN=>" + adminDn);
	            	else if((ex.getCause() instanceof NoSuchAttributeException) && (ldapOpration == LdapOperationType.LDAP_OP_REMOVE) )
		            	log.debug("LdapAdminConfigService::updateAdminGroupMembership: [NO_MEMBERSHIP_TO_REMOVE] PSM_ADMINGROUP_DN=>" + adminDn);
					else
						throw ex;
			  }
	            try {
		  	  	  		ldapRepositoryService.updateGroupMembership(IDS_ADMINGROUP_DN, newMemSet, remMemSet);
			  }catch(Exception ex) {
					  if(ex.getCause() instanceof AttributeInUseException)
		            		log.debug("LdapAdminConfigService::updateAdminGroupMembership: [ALREADY_EXISTS] IDS_ADMINGROUP_DN=>" + adminDn);
		            	else if((ex.getCause() instanceof NoSuchAttributeException) && (ldapOpration == LdapOperationType.LDAP_OP_REMOVE))
			            	log.debug("LdapAdminConfigService::updateAdminGroupMembership: [NO_MEMBERSHIP_TO_REMOVE] IDS_ADMINGROUP_DN=>" + adminDn);
						else
							throw ex;
			  }
		  }catch(Exception ex) {
			  log.error("Exception: ", ex);
			  throw ex;
		  }
	  }
	  
	  /**
	   * An unknown GUID or a null DN does nothing. The result of updateLdapPassword is ignored, so
	   * the memberships are removed even if the password reset fails.
	   */
	  public void removeAdminGroupMemberships(String ldapGuid) {
		  UserInfo userInfo = syncAuthService.findUserInfoByGUID(ldapGuid);
		  if(userInfo != null && userInfo.getDn() != null ) {
			  // A random UUID replaces the generated password, so the stored one no longer works
			  // for the bind.
			  String randomPassword = UUID.randomUUID().toString();
			  updateLdapPassword(userInfo.getDn(), randomPassword); //update LDAP password
			  updateAdminGroupMembership(userInfo.getDn(), LdapOperationType.LDAP_OP_REMOVE); //remove the admingroup membership
		  }	  
	  }
	
	/**
	 * Adds one ACL value that grants accessDn the rights named in the value, over a connection
	 * that is closed in finally. ATTRIBUTE_OR_VALUE_EXISTS means the grant is already there and is
	 * logged at debug; nothing is thrown to the caller.
	 */
	private void LDAPUpdateObjectACL( String objectDn, String accessDn) {
	LDAPConnection ldapConnection = null;
	try {
		 // Get an LDAP connection
		 ldapConnection = LdapHelper.getLdapConnection(localLdapRepo.getLdapConfig());
		 
		 // updating the object ACLs
		 LDAPAttribute modifyAttribute = new LDAPAttribute("ACL", "16#entry#"+accessDn+"#[Entry Rights]");
		 // ADD keeps the ACL values the object already has.
		 LDAPModification modification =  new LDAPModification(LDAPModification.ADD, modifyAttribute);
		 
	     // Modify the attribute
		ldapConnection.modify(objectDn, modification );
		
	}catch(LDAPException ex) {
		if(ex.getResultCode() == LDAPException.ATTRIBUTE_OR_VALUE_EXISTS)
			log.debug("LDAP ACL already exists: ObjectDn: [" + objectDn + "] AccessDn: " + accessDn + "]");
	}catch(Exception ex) {
		  log.error("Exception: ",ex); 
		 
	}finally{
		LdapHelper.disconnect(ldapConnection); 
	}
	}
	
	/**
	 * Sends two subtree-scoped ACL values for trusteeDn in one ADD modification, one for all
	 * attribute rights and one for entry rights. An ATTRIBUTE_OR_VALUE_EXISTS result is logged at
	 * debug.
	 */
	private void LDAPAddTrusteeAsSupervisor(String objectDn, String trusteeDn) {
	LDAPConnection ldapConnection = null;
	try {
		 // Get an LDAP connection
		 ldapConnection = LdapHelper.getLdapConnection(localLdapRepo.getLdapConfig());
		 
		 // Adding the given trusteeDn a subtree Supervisor rights to the obejctDN
		 LDAPAttribute modifyAttribute = new LDAPAttribute("ACL", "3#subtree#"+trusteeDn+"#[All Attributes Rights]");
		 modifyAttribute.addValue("17#subtree#"+trusteeDn+"#[Entry Rights]");
		 LDAPModification modification =  new LDAPModification(LDAPModification.ADD, modifyAttribute);
		 
	     // Modify the attribute
		ldapConnection.modify(objectDn, modification );
		
	}catch(LDAPException ex) {
		if(ex.getResultCode() == LDAPException.ATTRIBUTE_OR_VALUE_EXISTS)
			log.debug("LDAP Trustee: [" + trusteeDn + "] already has supervisor rights");
	}catch(Exception ex) {
		log.error("Exception: ",ex); 
	}finally{
		LdapHelper.disconnect(ldapConnection); 
	}
	}
	
	/**
	 * REPLACE overwrites every userPassword value. Binding with the new password confirms it took
	 * effect. Any exception from the modify or the bind returns false instead of propagating.
	 */
	private boolean updateLdapPassword(String userDN, String newPassword) {
		LDAPConnection ldapConnection = null;
		try {
			ldapConnection = LdapHelper.getLdapConnection(localLdapRepo.getLdapConfig());
			LDAPModification modification = null;
			LDAPAttribute modifyAttribute = new LDAPAttribute("userPassword", newPassword);
			modification = new LDAPModification(LDAPModification.REPLACE, modifyAttribute);
			ldapConnection.modify(userDN, modification );	
			// The admin connection is released before the bind; setting it to null keeps finally
			// from disconnecting it a second time.
			LdapHelper.disconnect(ldapConnection);	
			ldapConnection = null;
			
			//Authenticate with new password
			localLdapRepo.authenticateUser(userDN, newPassword);
			return true;
		}catch(Exception ex) {
			log.error("Exception: ",ex); 
		}finally{
			LdapHelper.disconnect(ldapConnection);
		}
		return false;
	}
	
	/**
	 * Scans every stored admin and compares GUIDs ignoring case; returns the first match or null.
	 * A null ldapGuid matches nothing, because equalsIgnoreCase(null) is false.
	 */
	public LdapAdminUser findLdapAdminByGuid(String ldapGuid) {
		LdapAdminUser foundLdapAdmin = null;
		List<LdapAdminUser> ldapAdminUsers = ldapAdminDBModule.getAdminUsersList();
		for(LdapAdminUser ldapAdmin: ldapAdminUsers) {
			if(ldapAdmin.getGuid().equalsIgnoreCase(ldapGuid)) {
				foundLdapAdmin = ldapAdmin;
				break;
			}	
		}
		return foundLdapAdmin;
	}
	
	/**
	 * Removes stored admins that the sync service no longer resolves (a null record or a null
	 * GUID), using deleteAdminUser, which also resets the password and memberships. The list is
	 * read again only if something was deleted; for example, with 3 stored and 1 gone, the 2
	 * remaining are returned. If removal throws, the list read before removal is returned. The
	 * lock on this keeps concurrent callers from removing the same record twice.
	 */
	public List<LdapAdminInfo> getAdminUsersList(){
		List<LdapAdminUser> listAdminUser = ldapAdminDBModule.getAdminUsersList();
		
		try {
			synchronized(this){
				boolean userCleaned = false;		
				for(LdapAdminUser adminUser: listAdminUser) {
					UserInfo existingUserInfo = syncAuthService.findUserInfoByGUID(adminUser.getGuid());
					if(existingUserInfo == null || existingUserInfo.getGuid() == null) {
						deleteAdminUser(adminUser.getId());
						userCleaned = true;
					}
				}
				if(userCleaned)
					listAdminUser = ldapAdminDBModule.getAdminUsersList();
			}	
		}catch(Exception ex) {
			log.error("Exception while cleaning users", ex);
		}
		
		return listAdminUser.stream()
												.map(adminUser -> new LdapAdminInfo(adminUser))
												.collect(Collectors.toList());
	}

	/**
	 * An unknown id gives STATUS_ERROR with ERROR_OBJECT_NOT_FOUND. Directory cleanup runs before
	 * the DB delete, so an exception there keeps the record and returns STATUS_ERROR.
	 */
	public LdapAdminStatus deleteAdminUser(String dbId) {
		LdapAdminStatus status = new LdapAdminStatus(ErrorConstants.STATUS_ERROR);
		try {
			LdapAdminUser adminUser = ldapAdminDBModule.getLdapAdminUser(dbId);
			if(adminUser != null) {
				removeAdminGroupMemberships(adminUser.getGuid());
				LdapAdminUser deletedAdminUser = ldapAdminDBModule.deleteLdapAdminUser(dbId);	
				status.setStatus(ErrorConstants.STATUS_SUCCESS);
				status.setLdapAdminInfo(new LdapAdminInfo(deletedAdminUser));
			}else {
				status.setErrorCode(ErrorConstants.ERROR_OBJECT_NOT_FOUND);
			}
		}catch(Exception ex) {
			status.setStatus(ErrorConstants.STATUS_ERROR);
			log.error("LdapAdminConfigService::deleteAdminUser: Exception: ", ex);
		}
		return status;
	}
	
	/**
	 * Unlike deleteAdminUser, an unknown GUID throws a RuntimeException, and exceptions from the
	 * cleanup reach the caller.
	 */
	public LdapAdminInfo deleteAdminUserByGuid(String ldapGuid) {
		LdapAdminUser adminUser = findLdapAdminByGuid(ldapGuid);
		if(adminUser != null) {
			removeAdminGroupMemberships(ldapGuid);
			LdapAdminUser deletedAdminUser = ldapAdminDBModule.deleteLdapAdminUser(adminUser.getId());	
			return new LdapAdminInfo(deletedAdminUser);
		}	
		else
			throw new RuntimeException("Exception: Could not find the GUID in DB");	
	}
	
	/**
	 * Deletes each admin through deleteAdminUserByGuid, then clears the repository; an exception
	 * from any admin stops the loop before deleteAll.
	 */
	public void deleteAllAdminUsers() {
		List<LdapAdminUser> ldapAdminUsers = ldapAdminDBModule.getAdminUsersList();
		for(LdapAdminUser adminUser : ldapAdminUsers) {
			deleteAdminUserByGuid(adminUser.getGuid());
		}
		ldapAdminDBModule.deleteAllLdapAdminUsers();
	}
	
	/**
	 * Fills adminUserInfo in place with the synced identity; the caller uses those values after a
	 * success status.
	 */
	private LdapAdminStatus checkAdminUser(LdapAdminInfo adminUserInfo) {
		LdapAdminStatus status =null;
		UserInfo userInfo = syncAuthService.findUserInfo(adminUserInfo.getForeignDn());
		if(userInfo != null && userInfo.getForeignDn() != null) {
			adminUserInfo.setForeignDn(userInfo.getForeignDn());
			adminUserInfo.setGuid(userInfo.getGuid());
			adminUserInfo.setTypelessName(userInfo.getTypelessName());
			adminUserInfo.setFullName(userInfo.getFullName());
			adminUserInfo.setLocalCn(userInfo.getCn());
			adminUserInfo.setLocalDn(userInfo.getDn());
			status = new LdapAdminStatus(ErrorConstants.STATUS_SUCCESS);		
		}else {
			status = new LdapAdminStatus(ErrorConstants.STATUS_ERROR);
			status.setErrorCode(ErrorConstants.ERROR_OBJECT_NOT_FOUND);
		}
		return status;
	}
	
	/**
	 * Only a User-Agent equal to MC, ignoring case, is accepted, and the type is always set to
	 * VAAdmin. A DB failure reaches the caller as the module's RuntimeException, so a returned
	 * status is always STATUS_SUCCESS.
	 */
	public LdapAdminStatus createServiceUser(HttpServletRequest request, ServiceUser newServiceUser) throws AuthorizationException {
		LdapAdminStatus status = new LdapAdminStatus(ErrorConstants.STATUS_ERROR);
		String requestUserAgent = request.getHeader("User-Agent");
		
		if(requestUserAgent != null && requestUserAgent.equalsIgnoreCase(USER_AGENT_MC)) {
			newServiceUser.setType("VAAdmin");
			ldapAdminDBModule.createServiceUser(newServiceUser);
			status.setStatus(ErrorConstants.STATUS_SUCCESS);
		}else {
			throw new AuthorizationException("Request client not authorized");
		}
		  
		return status;
	}
	
	public ServiceUser getServiceUser() {
		return ldapAdminDBModule.getServiceUser();
	}
	/**
	 * Places 0 to 3 hold one lowercase letter, one capital, one special character and one digit,
	 * in that order; the rest are drawn from the 66-character combined pool (26+26+4+10). For
	 * example, length 15 gives those four followed by 11 pooled characters, and length 8 is raised
	 * to 12.
	 */
	private String generatePassword(int length) {
		String capitalCaseLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String lowerCaseLetters = "abcdefghijklmnopqrstuvwxyz";
		String specialCharacters = "!@#$";
		String numbers = "1234567890";
		String combinedChars = capitalCaseLetters + lowerCaseLetters + specialCharacters + numbers;
		Random random = new SecureRandom();
		
		if(length < MIN_PASSWORD_LENGTH)
			length = MIN_PASSWORD_LENGTH;
		char[] password = new char[length];

		password[0] = lowerCaseLetters.charAt(random.nextInt(lowerCaseLetters.length()));
		password[1] = capitalCaseLetters.charAt(random.nextInt(capitalCaseLetters.length()));
		password[2] = specialCharacters.charAt(random.nextInt(specialCharacters.length()));
		password[3] = numbers.charAt(random.nextInt(numbers.length()));

		for (int i = 4; i< length; i++) {
		   password[i] = combinedChars.charAt(random.nextInt(combinedChars.length()));
		}

		return String.valueOf(password);
	}
}
