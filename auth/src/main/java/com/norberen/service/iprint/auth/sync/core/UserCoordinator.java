/*
 * Synchronizes users from each configured LDAP connection into the repository in three phases.
 * loadObjects caches repository users that have an LDAP GUID, doSync walks the LDAP search results
 * of every connection, and wrapUp flushes pending batches and then deletes or disables users that
 * were not seen. Each LDAP entry is matched to a cached user by GUID: a match becomes an update in
 * ldap_existing, and an entry with no match becomes a creation in ldap_new, with commit sending
 * each map in batches. The cached row arrays are shared between m_listOfUsersByLdapGuid and
 * ssDnUsers and are edited in place. doSync relies on the caches that loadObjects fills; with them
 * empty, every LDAP entry takes the creation path.
 */
package com.norberen.service.iprint.auth.sync.core;

import com.norberen.service.iprint.auth.common.util.Validator;
import com.norberen.service.iprint.auth.sync.common.ActionCallback;
import com.norberen.service.iprint.auth.sync.common.LdapObject;
import com.norberen.service.iprint.auth.sync.config.LdapConnectionConfig;
import com.norberen.service.iprint.auth.sync.config.LdapScheduleConfig;
import com.norberen.service.iprint.auth.sync.exceptions.LdapSyncException;
import com.norberen.service.iprint.auth.sync.ldap.DirectoryAccess;
import com.norberen.service.iprint.auth.sync.ldap.LdapAccessInfo;
import com.norberen.service.iprint.auth.sync.ldap.LdapSearch;
import com.norberen.service.iprint.auth.sync.ldap.SearchInfo;
import com.norberen.service.iprint.auth.sync.ldap.SyncConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 *
 * Handle synchronizing users
 *
 */
@Component("userCoordinator")
class UserCoordinator extends Coordinator
{
    protected Logger logger = LoggerFactory.getLogger(getClass());
    
    //FIELD_PRINCIPAL_USERNAME 0, FIELD_PRINCIPAL_ID 1, FIELD_PRINCIPAL_DISABLED 2,
    // FIELD_PRINCIPAL_LOCAL_DN 3, FIELD_PRINCIPAL_FOREIGN_MODIFY_TIME 4, FIELD_PRINCIPAL_FOREIGN_DN 5,
    // FIELD_PRINCIPAL_LDAP_GUID 6, FIELD_PRINCIPAL_EXISTS_IN_LDAP 7
	//ldapGuid is used as key
    Map<String, Object[]> m_listOfUsersByLdapGuid = new TreeMap<String, Object[]>(String.CASE_INSENSITIVE_ORDER);
    //list of users from repository using Foreign Dn.
    Map<String, Object[]> ssDnUsers = new TreeMap<String, Object[]>(String.CASE_INSENSITIVE_ORDER);
  //Repository users not yet found in ldap (those still left at the end are obsolete)
    Map<String, String> notInLdap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    //Users who already exist from repository which need to be synced
    Map<Long, Map> ldap_existing = new HashMap<Long, Map>();
    //Users who already do not exist from repository which need to be synced
    Map<String, Map> ldap_new = new HashMap<String, Map>();
    // Hold cached new users and existing users, key is foreign DN
    Map<String, Object[]> dnUsers = new TreeMap<String, Object[]>(String.CASE_INSENSITIVE_ORDER);
    // For duplicated user check
    // key is foreign DN, value is name
    Map<String, String> foundNames = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    
    /**
     * Sets the sync type to SYNC_USER; the sync, create and delete switches stay unset until
     * init() reads the schedule config.
     */
    UserCoordinator()
    {
        ldapSyncType = SyncConstants.LdapSyncType.SYNC_USER;
    }

    /**
     * sync allows updates of matched users in record(), create allows queuing of unmatched ones,
     * and delete chooses between deleting and disabling obsolete users in deleteObsoleteUsers.
     */
    protected void init()
    {
        LdapScheduleConfig schConfig = ldapSyncConfig.getLdapScheduleConfig();
        sync = schConfig.isUserSync();
        create = schConfig.isUserCreate();
        delete = schConfig.isUserDelete();
    }

    /**
     * Empties every cache so a new pass starts from nothing; notInLdap entries left from an
     * earlier pass would otherwise be treated as obsolete users.
     */
    @Override
    void clear()
    {
		m_listOfUsersByLdapGuid.clear();
		ssDnUsers.clear();
		notInLdap.clear();
		ldap_existing.clear();
		ldap_new.clear();
		dnUsers.clear();
		foundNames.clear();
    }

    @Override
    void loadObjects()
    {
    	
    	logger.info("Loading users from repository");
    	clear();

		try {			
			
			ActionCallback actionCallback = new ActionCallback() {
				public void doAction(Object o) {
					LdapObject ldapObject = (LdapObject) o;
					// Objects with an empty LDAP GUID enter no cache, so they are never matched,
					// updated, deleted or disabled by this sync.
					if(Validator.isNotEmptyString(ldapObject.getLdapGuid())){
						LoadUser(ldapObject);
					}
				}
			};

			findUsersFromRepository(actionCallback);	
		} catch (Exception ex) {			
			logger.error("User loadObjects() - Exception");
			// Rethrown after logging so the failure reaches the caller instead of the sync going
			// on with a partly filled cache.
			throw ex;
		}

		logger.debug("Loaded users from repository");
    }

    @Override
    protected void doSync()
    {
        // Only the first failure is kept in ldapSyncEx; later failures are logged and are not
        // rethrown.
        LdapSyncException ldapSyncEx = null;
        boolean errorSyncingUsers = false;
        int totalUserConfigs = ldapSyncConfig.getLdapConnectionConfigs().size();
        int userConfigsSynced = 0;
        // Prepare for LDAP users sync
        for (LdapConnectionConfig config : ldapSyncConfig.getLdapConnectionConfigs())
        {
	        // A failing connection does not stop the loop: the remaining connections are still
	        // synced, and the error is raised only after wrapUp.
	        try
	        {
	        	syncUsers(config);
	            ++userConfigsSynced;
	        }
	        catch (Exception ex)
	        {
	        	errorSyncingUsers = true;
	            logger.error("syncUsers() threw an exception: ", ex);
	            // Both branches wrap the exception the same way; the non-naming branch only adds a
	            // second log line.
	            if (ex instanceof NamingException) {
	            	if ( ldapSyncEx == null ) {
	            		ldapSyncEx = new LdapSyncException( null, ex );
	            	}
	            }
	            else {
	            	logger.error("Unknown exception: " + ex.toString());
	            	if ( ldapSyncEx == null ) {
	            		ldapSyncEx = new LdapSyncException( null, ex );
	            	}
	            }
	        }
        }
        // Example: with three connection configs and one failing, userConfigsSynced ends at 2,
        // below 3, so the run is flagged as failed.
        if ( userConfigsSynced < totalUserConfigs ) {
        	errorSyncingUsers = true;
        }
        
        try {
        	logger.info("Starting userCoordinator.wrapUp()");
            boolean doUserCleanup = false;
	        // Cleanup runs only when every connection synced without error, because users from a
	        // failed connection stay in notInLdap and would look obsolete. wrapUp still flushes
	        // the pending batches when cleanup is skipped.
	        if (errorSyncingUsers == false && (sync || create))
	        {
	        	doUserCleanup = true;
	        }
	        wrapUp(doUserCleanup);
	        logger.info("Finished userCoordinator.wrapUp()");
        } catch (Exception ex) {
        	errorSyncingUsers = true;
        	logger.info("userCoordinator.wrapUp() threw an exception: ", ex);
        	if ( ldapSyncEx == null ) {
        		// A wrapUp failure is turned into a NamingException built from its text, and it is
        		// kept only when no earlier error was recorded.
        		ldapSyncEx = new LdapSyncException( null, new NamingException ( ex.toString()));
        	}
        }

        // Any recorded error ends in a thrown LdapSyncException, so the caller sees a failure even
        // though the loop caught each exception.
        if ( errorSyncingUsers ) {
        	if ( ldapSyncEx == null ) {
        		ldapSyncEx = new LdapSyncException( null, new Exception( "Unknown error syncing users" ));
        	}
        	logger.error("An error was encountered syncing users.  Ldap sync will not continue.");
        	if ( ldapSyncEx != null) {
        		throw ldapSyncEx;
        	}
        }
    }
    
    /**
     * Builds one cache row per repository user in the layout listed above the fields, with
     * disabled set to false and exists-in-LDAP set to true. The same array goes into both the GUID
     * map and the foreign-DN map, so later edits in record() show through either one.
     */
    private void LoadUser(LdapObject ldapObject) {
    									
			Long id = ldapObject.getId();
			String localDn = ldapObject.getDn();	
			String cn = dnToCn(localDn);
			String ldapGuid = ldapObject.getLdapGuid();
			String foreignDn = ldapObject.getForeignDn();
			Long foreignModifyTime = ldapObject.getForeignModifyTime();
			
			if(Validator.isEmptyString(foreignDn)) // local user, will not deleted in sync
				foreignModifyTime = 0L;
			
			Object[] userObj = {cn, id, false, localDn, foreignModifyTime, foreignDn, ldapGuid, true};
			m_listOfUsersByLdapGuid.put(ldapGuid, userObj);

			// Only users with a foreign DN can become deletion candidates; in notInLdap both the
			// key and the value are that foreign DN.
			if(Validator.isNotEmptyString(foreignDn)){
				ssDnUsers.put(foreignDn, userObj);		
				notInLdap.put(foreignDn, foreignDn);
			}
					
			logger.debug(id + ") [Repository_User] dn: [" + localDn + "] Ldap_GUID: [" + ldapGuid + "]");
	
    }

    /**
     * Reads every user search base of one connection and passes each usable entry to record().
     * When both sync and create are off it returns at once, and doSync still counts that as a
     * success.
     */
    private void syncUsers(LdapConnectionConfig config) throws NamingException
    {
    	logger.info("syncUsers(): START");
    	if(!sync && !create) {
    		logger.info("In syncUsers(), 'sync' and 'create' is disabled.  Nothing to do.");
    		return;
    	}

        // set up ldap-based container dns
        configureSync(config);

        logger.info("[STARTING] ldap user sync from url: " + config.getUrl());
        
        // The attribute list is built once per connection and reused for every search base; see
        // getAttributeNamesToRead.
        String[] attributesToRead = getAttributeNamesToRead(); 
        String userIdAttribute = config.getUserIdAttribute();
        String ldapGuidAttribute = config.getLdapGuidAttribute();

        DirectoryAccess directoryAccess = new DirectoryAccess();
        directoryAccess.configure( new LdapAccessInfo( config ));

        
        //For each search user dn
        for (SearchInfo searchInfo : config.getUserSearches())
        {
            String filter = searchInfo.getFilterWithoutCRLF();            
            // A base with no filter is skipped rather than searched, so its users are never seen
            // and stay in notInLdap as deletion or disable candidates.
            if(Validator.isNull(filter)) {
            	logger.warn("In syncUsers(), a user filter was not specified.  This can result in existing users being disabled or deleted.");
            	continue;
            }
            
        	LdapSearch userSearch = null;
        	logger.info("\tSearching for users in base dn: " + searchInfo.getBaseDn());
        	try{

	            userSearch = directoryAccess.search(searchInfo, attributesToRead);             
	            Iterator<SearchResult> userIterator = userSearch.iterator();
	          
	            if (userIterator == null) {
	                continue;
	            }
	
	            int total_records = 0;
	            while (userIterator.hasNext())
	            {
	                SearchResult sr = userIterator.next();
	                Attributes lAttrs = sr.getAttributes();
	                
	                // need to know user account name to continue                
	                Attribute id = lAttrs.get(userIdAttribute);
	                if (id == null)
	                {
	                    logger.error("The attribute: " + userIdAttribute + " does not exist in the ldap directory.  The value of this attribute is used for the account name.");
	                    continue;
	                }
	                
		            String userName = getSiteEscapeNameFromId(id);
		            
	                if (userName == null)
	                {
	                    logger.error("Unable to read a value for: " + userIdAttribute + " from the ldap directory.  The value of this attribute is used for the account name.");
	                    continue;
	                }
	                
	                // The account name admin is never imported; the comparison ignores case, so
	                // Admin and ADMIN are skipped as well.
	                if (userName.equalsIgnoreCase("admin"))
	                {
	                	// Shouldn't adds admin account.
	                    logger.warn("Not importing user with userId: \"admin\". ");
	                    continue;
	                }
	
	                String dn = userSearch.getDn(sr);
	                String cn = dnToCn(dn);

                    // The counter starts again at zero for each search base and is used only in
                    // record()'s debug log.
                    total_records ++;
 
	                // A false return, which marks a foreign DN already recorded in this pass, is
	                // ignored here.
	                record(dn, cn, userName, lAttrs, ldapGuidAttribute, total_records);
	         	      
	            }   
        	} catch (Exception ex) {
            	logger.error("Exception");
            	throw ex;
            } finally {
                // Closing in finally releases the search even when record() throws, before the
                // exception propagates to doSync.
                if( userSearch != null)
            		userSearch.close();            	
            }         
        }	
        
        logger.info("syncUsers(): SUCCESS");
    }
    
    /**
     * Builds the LDAP read list from the mapping attribute names, then the user id attribute, then
     * the GUID attribute, then extra directory-specific names chosen by the GUID attribute's name.
     * Returns null when there are no mapping names, and slots left unfilled at the end stay null.
     */
    @Override
    protected String[] getAttributeNamesToRead() {
        String[] userAttributeNames = mappingAttributeNames;
        LdapConnectionConfig ldapConnectionConfig = getLdapConfig();
        
        // read only the required attributes
        String[] attributeNamesToRead = null;          
        if (userAttributeNames != null) {

			// room for the user id, the ldap guid and up to four directory specific attributes
			attributeNamesToRead = new String[userAttributeNames.length + 5 + 1];

			// Example: three mapping names with objectGUID give an array of 3+5+1 = 9; indexes 0-2
			// hold the mapping names, 3 the user id, 4 objectGUID, and 5-8 objectSid,
			// sAMAccountName, userAccountControl and whenChanged, which fills all six extra slots.
			int i=0;
			for (; i < userAttributeNames.length; i++) {
				attributeNamesToRead[i] = userAttributeNames[i];
			}
			
			// add the ldap attribute required to identify the user id 
			String attrName = ldapConnectionConfig.getUserIdAttribute();
			if (attrName != null && attrName.length() > 0) {
				attributeNamesToRead[i] = attrName;
				i++;
			}
			
			// add the ldap guid attribute, so we can identify when a user has been moved or renamed
			attrName = ldapConnectionConfig.getLdapGuidAttribute();
			if (attrName != null && attrName.length() > 0) {
			    attributeNamesToRead[i] = attrName;
			    i++;
			
			    // for AD, also read the objectSid, account name, disabled flag and modify time
			    if (attrName.equalsIgnoreCase("objectGUID")) {
			        attributeNamesToRead[i] = "objectSid";
			        i++;
			        attributeNamesToRead[i] = "sAMAccountName";
			        i++;
			        attributeNamesToRead[i] = "userAccountControl";
			        i++;
			        // add 'whenChanged' modify time attribute for AD
			        attributeNamesToRead[i] = "whenChanged";
			        i++;
			    } else if (attrName.equalsIgnoreCase("GUID")) {
			        // With GUID as the attribute, two names are added, so three mapping names fill
			        // indexes 0-6 and slots 7 and 8 stay null.
			        attributeNamesToRead[i] = "loginDisabled";	//edir:loginDisabled
			        i++;
			        // add 'modifyTimestamp' modify time attribute for eDir
			        attributeNamesToRead[i] = "modifyTimestamp";
			        i++;
			    }
			}
        }
        
        return attributeNamesToRead;   
    }
  
    /**
     * Classifies one LDAP entry. A GUID match becomes an update in ldap_existing when sync is on
     * and a change is detected; any other entry becomes a creation in ldap_new when create is on.
     * Returns false only for a foreign DN already recorded in this pass; every other path adds the
     * DN to foundNames and calls commit(false).
     */
    private boolean record(String dn, String cn, String userName,
			Attributes lAttrs, String ldapGuidAttribute, int recordCount) throws NamingException {
    	
		boolean foundLdapGuid = false;
		
		Object[] row = null;
		String ldapGuid = null;
		String typelessDN = null;

   		logger.debug("\t\t" + recordCount + ")Recording user: '" + dn + "'");

        // dn is the foreign (source) dn
		String foreignDn = dn;
    	// The local DN is the entry's cn placed under the container that
    	// containerCoordinator.record returns for the foreign DN.
    	String localContainerDn = containerCoordinator.record(foreignDn);
		String localDn = "CN=" + cn + "," +  localContainerDn;
        typelessDN = getTypelessDN(localDn);

        // A missing GUID attribute name or value throws a RuntimeException, which ends this
        // connection's sync in doSync instead of skipping just this entry.
        if ( (ldapGuidAttribute == null) || (ldapGuidAttribute.length() <= 0)) {
        	throw new RuntimeException("ldapGuidAttribute attrbute is null");
        }
        
        // read the ldap guid as a string
        ldapGuid = getLdapGuid(lAttrs, ldapGuidAttribute);
        logger.debug("ldapGuid: [" + ldapGuidAttribute + "]" + ":" + ldapGuid);
        
        if (ldapGuid == null || ldapGuid.length() <= 0)
        {
            throw new RuntimeException("Unable to parse ldapGuid for: " + foreignDn);
        }

        row = m_listOfUsersByLdapGuid.get(ldapGuid);          
        // The match is removed from notInLdap using the cached foreign DN, not the current one, so
        // a user moved or renamed in LDAP is still kept from deletion.
        if (row != null) {
        	foundLdapGuid = true;  	        
        	if(row[5] != null)
        		notInLdap.remove((String)row[5]);
        	
        } 
        
        // A foreign DN seen twice in one pass, for example through overlapping search bases, is
        // skipped before any update or creation is queued.
        if (foundNames.containsKey(foreignDn)) {
            logger.warn("User already just got created, dn: " + foreignDn);
            return false;
        }    	
         
        if (foundLdapGuid && row != null) {
           	logger.debug("User exists in repository, dn: " + foreignDn + " ldapGuid: " + ldapGuid);

           	long foreignModifyTime = getLdapModifyTime(lAttrs);
           	long localForeignModifyTime = ((Long)row[4]).longValue();
            
            // Example: a cached time of 100 and an LDAP time of 100 with no full sync leave
            // needToSync false, so only dnUsers is refreshed; an LDAP time of 120, or of 0, forces
            // a sync.
            boolean needToSync = false;
            // if modifyTime dates differ, update object
            // if foreignModifyTime = 0 or a full sync is required, sync all attributes.
            if (foreignModifyTime != localForeignModifyTime || foreignModifyTime == 0 || dbFullSyncRequired) {
                needToSync = true;
            }
            if (sync && needToSync) {         	
                Map userMods = getNewAttributeSet();
				
				getUpdates(mappingAttributeNames, mappingAttributes, lAttrs, userMods, ldapGuidAttribute);	
				
                userMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_USER_ID, userName);

                // If LocalDN is not the same that mean the user object has been moved in the external source
            	boolean localDnChanged = false;
            	String orgLocalDn = (String)row[3];
            	if (!localDn.equalsIgnoreCase(orgLocalDn)) {
                    // Move is handled by putting the original dn on the user mods when the local dn has changed
            		userMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_ORG_LOCAL_DN, orgLocalDn);
            		localDnChanged = true;
            	}
            	
                // set local dn after move
            	userMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN, localDn);
            	// The shared row is updated in place, so both caches see the new local DN, name
            	// and foreign DN even if the update below proves unnecessary.
            	row[3] = localDn;
            	            	
            	userMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_NAME, cn);
            	row[0] = cn;	
            	            	
            	userMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_FOREIGN_DN, foreignDn);            			
            	row[5] = foreignDn;	            			
            	            			
                userMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_TYPELESS_DN, typelessDN);

                
                // Required attribute: principalLastName cannot be empty
                if (Validator.isNull((String)userMods.get(getAttributeName(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LAST_NAME)))) {
                	userMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LAST_NAME, cn);
                }


                // For a user that has not moved, on EDIR or during a full sync,
                // requiresObjectUpdate compares these mods with the repository and can set
                // needToSync back to false; a moved user always keeps it true.
                if (!localDnChanged && (ldapDirType == SyncConstants.LdapDirType.EDIR || dbFullSyncRequired)) {
                    // only update when the repository object actually differs
                    needToSync = requiresObjectUpdate(localDn, userMods);
                }
                
                // if updates are needed
                if (needToSync)
                {	                
                    // The new LDAP modify time is written only when an update is queued; row[4] is
                    // not changed here.
                    userMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_FOREIGN_MODIFY_TIME, foreignModifyTime);
                    // if operations to perform
                    ldap_existing.put((Long)row[1], userMods);
                }
            }            
            // Every matched user goes into dnUsers, whether or not an update was queued.
            dnUsers.put(foreignDn, row);
        }
        else
        {
        	if (create) {
               // Add this new LDAP user to the map of users to be created
    
              	long foreignModifyTime = getLdapModifyTime(lAttrs);
              	Map userMods = getNewAttributeSet();
                // A repository user with the same foreign DN but a different GUID is taken out of
                // notInLdap, and the new entry carries FIELD_PRINCIPAL_DUPLICATE_DN with the local
                // DN.
                Object[] r = ssDnUsers.get(foreignDn); 
          	   		
        		if(r != null) {   
            		if(r[5] != null)
            			notInLdap.remove((String)r[5]);  
            		userMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_DUPLICATE_DN, localDn);           		
            		logger.error("A user already exists in target, dn: " + localDn);
                }                
        	   		
        		getUpdates(mappingAttributeNames, mappingAttributes, lAttrs, userMods, ldapGuidAttribute);
               	        	   		
        		userMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_FOREIGN_MODIFY_TIME, foreignModifyTime);
        		userMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_USER_ID, userName);
        		userMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_NAME, cn);
        		userMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN, localDn);
        		userMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_FOREIGN_DN, foreignDn);
        		userMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_TYPELESS_DN, typelessDN);
        			        			
                ldap_new.put(foreignDn, userMods);                  
              	// Placeholder row with id 1L and a null modify time; the create callback in commit
              	// later writes the real id and GUID into it.
              	dnUsers.put(foreignDn, new Object[]{cn, 1L, false, localDn, null, foreignDn, ldapGuid, true});
            }
        }

        // Added on every non-duplicate path, even when sync or create is off, so the duplicate
        // check covers each DN processed.
        foundNames.put(foreignDn, cn);
        commit( false);
        return true;  
    }
    
    /**
     * Sends pending updates and creations. With wrapUpCommit false, a map is sent only when its
     * size is a multiple of modifySyncSize or createSyncSize; with true, any non-empty map is
     * sent. Example: with modifySyncSize 50, the 50th queued update triggers updateUsers and the
     * map is cleared, so full batches hold exactly 50. Both sizes must be non-zero, or the modulo
     * throws ArithmeticException.
     */
    private void commit(boolean wrapUpCommit) {  
    	
    	logger.debug("commit() START");
        boolean isReadyToUpdate = (((ldap_existing.size() % modifySyncSize) == 0) || wrapUpCommit);
        boolean isReadyToCreate = (((ldap_new.size() % createSyncSize) == 0) || wrapUpCommit);
    	
    	if(!ldap_existing.isEmpty() && isReadyToUpdate) {
    		updateUsers(ldap_existing);
    		ldap_existing.clear();
    	}
    	if(!ldap_new.isEmpty() && isReadyToCreate) {
	    	// The callback copies the repository id and GUID of each created user into its dnUsers
	    	// row, found by foreign DN; any exception, such as a missing row, is caught and logged
	    	// inside the callback.
	    	createUsers(ldap_new, user ->{
	    		try{
		    		Object[] row = dnUsers.get(user.getForeignDn());
	            	row[1] = user.getId();
	            	row[6] = user.getLdapGuid();
	    		}catch(Exception ex)
                {
                    logger.error("Exception:", ex);     
                }
	    	});	                 			
			ldap_new.clear();			
    	}
    	logger.debug("commit() END"); 
    }
    
    /**
     * commit(true) sends the last partial batches first; obsolete users are handled only when
     * doCleanup is true.
     */
    public void wrapUp(boolean doCleanup) {
    	logger.info("wrapUp() START");
    	
    	// Flush
    	commit(true);
    	
    	if(doCleanup) {
    		deleteObsoleteUsers();
    	}
    	
    	logger.info("wrapUp() END");
    }
    
	//find ldap-sourced users that are no longer in ldap and need to be deleted
    private void deleteObsoleteUsers() {
    	
    	// Each foreign DN still here was not removed by record() during this pass, either through
    	// a GUID match or as a duplicate foreign DN.
    	if(notInLdap.isEmpty())
    		return;

        Map users = new HashMap();
        
		for (Map.Entry<String, String> me : notInLdap.entrySet())
		{
			String key = me.getKey();
			String valueDn = me.getValue();
			String localDn = null;
			String ldapGuid = null;
			Boolean fromLdap = false;

			// An entry is acted on only when its cached row has a local DN, a GUID and the
			// exists-in-LDAP flag; LoadUser always sets that flag to true.
			Object[] row = ssDnUsers.get(valueDn);	

			if (row != null) {
				localDn = (String)row[3];
				ldapGuid = (String)row[6];
				fromLdap = (Boolean)row[7];
			} 
			
			if(Validator.isNotEmptyString(localDn) 
					&& ldapGuid != null && ldapGuid.length() > 0
					&& Boolean.TRUE.equals(fromLdap)) {
				// With delete off, the map also carries disabled as the string true and the
				// foreign DN, and it is later sent to updateUsers instead of deleteUsers.
				Map user = getNewAttributeSet();
	            user.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN, localDn);
				// If obsolete users are not deleted, mark them disabled
				if (delete == false)
				{
					Boolean disabled = true;
		            user.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_DISABLED, disabled.toString());
		            user.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_FOREIGN_DN, valueDn);
				}
				users.put(key, user);
			}				
		}
		
		// With delete on, the collected users go to deleteUsers after their local DNs are logged
		// at debug level; otherwise they go to updateUsers marked disabled.
		if (!users.isEmpty() && delete )
	    {
			logger.info("Deleting missing users");
			logger.debug("About to delete the following users:");		        
			Iterator iter = users.values().iterator();         
			while (iter.hasNext()) {
	        	Map user = (Map) iter.next();
	        	String dn = (String)user.get(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN);
	        	
	        	if(dn != null)
	        		logger.debug("\tUser: " + dn);
			}

			deleteUsers(users);		    
	    }
		else if (!users.isEmpty())
		{
			updateUsers(users);
		}
		// Cleared so a second wrapUp in the same pass finds nothing left to delete or disable.
		notInLdap.clear();  
	}
}
