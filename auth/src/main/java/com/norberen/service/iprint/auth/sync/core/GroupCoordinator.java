package com.norberen.service.iprint.auth.sync.core;

import com.norberen.service.iprint.auth.common.util.Validator;
import com.norberen.service.iprint.auth.sync.common.ADGroupInfo;
import com.norberen.service.iprint.auth.sync.common.ActionCallback;
import com.norberen.service.iprint.auth.sync.common.Group;
import com.norberen.service.iprint.auth.sync.common.GroupInfo;
import com.norberen.service.iprint.auth.sync.common.LdapObject;
import com.norberen.service.iprint.auth.sync.config.LdapConnectionConfig;
import com.norberen.service.iprint.auth.sync.config.LdapScheduleConfig;
import com.norberen.service.iprint.auth.sync.exceptions.LdapSyncException;
import com.norberen.service.iprint.auth.sync.ldap.DirectoryAccess;
import com.norberen.service.iprint.auth.sync.ldap.LdapAccessInfo;
import com.norberen.service.iprint.auth.sync.ldap.LdapSearch;
import com.norberen.service.iprint.auth.sync.ldap.SearchInfo;
import com.norberen.service.iprint.auth.sync.ldap.SyncConstants;
import com.novell.ldap.client.EnumeratedIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("groupCoordinator")
public class GroupCoordinator extends GroupMembershipCoordinator {
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Keys compare case-insensitively, so GUIDs differing only in case map to the same row.
	 */
	Map<String, Object[]> m_listOfGroupsByLdapGuid = new TreeMap<String, Object[]>(String.CASE_INSENSITIVE_ORDER);
	// First object is name
	// Second object is the Repository id of the group
	// Third object is a boolean value used to determine if the principal resides in multiple ldap directories.
	// Fourth object is the dn
	// Fifth object is Long representing modify date.
	// Sixth object is the DN from the foreign directory
	// Seventh Object is the LDAP Local GUID
	// Eighth Object is a Boolean - true means that the group was from ldap

	Map<String, Object[]> ssDnGroups = new TreeMap<String, Object[]>(String.CASE_INSENSITIVE_ORDER);
	// Description: List of groups based on their FullDN with some other attributes.
	// Return Value: Object[] containing Group information.
	// First object is name
	// Second object is the Repository id of the group
	// Third object is a boolean value used to determine if the principal resides in multiple ldap directories.
	// Fourth object is the dn
	// Fifth object is Long representing modify date.
	// Sixth object is the DN from the foreign directory
	// Seventh Object is the LDAP Local GUID
	// Eighth Object is a Boolean - true means that the group was from ldap

	Map<String, String> notInLdap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	// List of SS groups that have a foreignDn
	// Key is foreignDN
	// Value is foreignDn
	// Remove from the list if it is found in ldap.

	Map<String, String> foundNames = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	// List of groups found in ldap.
	// Key = foreignDn
	// Value = cn
	// For checking to see if group has just been created.
	
	public GroupCoordinator() {
		ldapSyncType = SyncConstants.LdapSyncType.SYNC_GROUP;
	}

	protected void init() {
		LdapScheduleConfig schConfig = ldapSyncConfig.getLdapScheduleConfig();
		sync = schConfig.isGroupSync();
		create = schConfig.isGroupCreate();
		delete = schConfig.isGroupDelete();
	}
	
	@Override
	void clear() {
		super.clear();
		m_listOfGroupsByLdapGuid.clear();
		ssDnGroups.clear();
		notInLdap.clear();
		foundNames.clear();
		dnGroups.clear();
	}

	@Override
	void loadObjects() {
		logger.info("Loading groups from repository");
		// The maps are rebuilt from the repository on every load, so nothing from a previous run
		// carries over.
		this.clear();
		try {
			ActionCallback actionCallback = new ActionCallback() {
				@Override
				public void doAction(Object o) {
					LdapObject ldapObject = (LdapObject) o;
					// Groups without an LDAP GUID are not loaded, so they cannot be matched by
					// GUID or deleted.
					if(Validator.isNotEmptyString(ldapObject.getLdapGuid()))							
						LoadGroup(ldapObject);
				}
			};
			findGroupsFromRepository(actionCallback);
		} catch (Exception ex) {
			logger.error("Group loadObjects() - Exception");
			throw ex;
		}

		logger.debug("Loaded groups from repository");
	}
	
	@Override
	protected void doSync() {
		LdapSyncException ldapSyncEx = null;
		boolean errorSyncingGroups = false;
		int totalGroupConfigs = ldapSyncConfig.getLdapConnectionConfigs().size();
		int groupConfigsSynced = 0;
		for (LdapConnectionConfig config : ldapSyncConfig.getLdapConnectionConfigs()) {
			try {
				syncGroups(config);
				groupConfigsSynced++;
			} catch (Exception ex) {
				// need to keep going to check other ldap directories.
				errorSyncingGroups = true;
				logger.error("syncGroups() threw an exception: {0)", ex);
				if (ex instanceof NamingException) {
					logger.error("Ldap exception occured during group sync", ex);
					if (ldapSyncEx == null) 
						ldapSyncEx = new LdapSyncException(null, ex);					
				} else {
					logger.error("Unknown exception: " + ex.toString());
					if (ldapSyncEx == null) {
						ldapSyncEx = new LdapSyncException(null, ex);						
					}
				}
			}
		}

		// Any exception in the loop already sets the flag; this also covers configs that never
		// reached the increment.
		if (groupConfigsSynced < totalGroupConfigs)
			errorSyncingGroups = true;

		try {
			logger.info("Starting groupCoordinator.wrapUp()");
			boolean doGroupCleanup = false;
			// clean up groups only if all ldap directories were able to be searched successfully
			// and sync or create is enabled.
			if (!errorSyncingGroups && (sync || create))
				doGroupCleanup = true;
			wrapUp(doGroupCleanup);
			logger.info("Finished groupCoordinator.wrapUp()");
		} catch (Exception ex) {
			logger.error("groupCoordinator.wrapUp() threw exception: ", ex);
			errorSyncingGroups = true;
			if (ldapSyncEx == null) 
				ldapSyncEx = new LdapSyncException(null, ex);
		}
		// The error is raised only after wrapUp has run, so a failed config still gets the wrapUp
		// call but without deletions.
		if (errorSyncingGroups) {
			if (ldapSyncEx == null) 
				ldapSyncEx = new LdapSyncException(null, new Exception("Unknown error syncing groups"));
			logger.error("An error was encountered syncing groups.  Ldap sync will not continue.");
			if (ldapSyncEx != null)
				throw ldapSyncEx;
		}
	}
	
	private void LoadGroup(LdapObject ldapObject) {

		Long id = ldapObject.getId();
		String localDn =  ldapObject.getDn();
		String cn = dnToCn(localDn);
		String ldapGuid = ldapObject.getLdapGuid();
		String foreignDn = ldapObject.getForeignDn();
		
		Long foreignModifyTime = ldapObject.getForeignModifyTime();
		// Without a foreign DN the modify time is forced to 0. Such groups never enter ssDnGroups
		// or notInLdap, so cleanup never touches them.
		if (Validator.isEmptyString(foreignDn)) {
			foreignModifyTime = 0L;
		}

		Object groupObj[] = { cn, id, false, localDn, foreignModifyTime, foreignDn, ldapGuid, true };
		m_listOfGroupsByLdapGuid.put(ldapGuid, groupObj);

		if (Validator.isNotEmptyString(foreignDn)) {
			ssDnGroups.put(foreignDn, groupObj);
			// Every loaded group with a foreign DN starts as a deletion candidate until record()
			// finds it in LDAP.
			notInLdap.put(foreignDn, foreignDn);
		}

		logger.debug(id + ") [Repository_Group] dn: [" + localDn + "] Ldap_GUID: [" + ldapGuid + "]");
	}

	private void syncGroups(LdapConnectionConfig config) throws NamingException {
		logger.info("syncGroups(): START");
		if (!sync && !create) {
			logger.info("In syncGroups(), 'sync' and 'create' is disabled.  Nothing to do.");
			return;
		}

		configureSync(config);

		logger.info("[STARTING] ldap group sync from url: " + config.getUrl());

		String ldapGuidAttribute = config.getLdapGuidAttribute();
		String[] attributesToRead = getAttributeNamesToRead();

		boolean workingWithAD = (ldapDirType == SyncConstants.LdapDirType.AD);
		ArrayList<ADGroupInfo> listOfADGroupsToSyncMembership = new ArrayList<ADGroupInfo>();
		ArrayList<GroupInfo> listOfGroupsToSyncMembership = new ArrayList<GroupInfo>();

		Arrays.asList(groupMemberAttributes);

		// Create a DirectoryAccess object
		DirectoryAccess directoryAccess = new DirectoryAccess();
		directoryAccess.configure(new LdapAccessInfo(config));

		for (SearchInfo searchInfo : config.getGroupSearches()) {
			String filter = searchInfo.getFilterWithoutCRLF();
			if (Validator.isNull(filter)) {
				logger.warn("In syncGroups(), a groups filter was not specified.  This can result in existing groups being disabled or deleted.");
				continue;
			}

			logger.info("	Searching for groups in base dn: " + searchInfo.getBaseDn());
			LdapSearch groupSearch = null;
			
			try {
				// The membership lists are per search base. Memberships are applied after all
				// groups of this base have been recorded.
				listOfGroupsToSyncMembership.clear();
				listOfADGroupsToSyncMembership.clear();
				groupSearch = directoryAccess.search(searchInfo, attributesToRead);
				Iterator<SearchResult> groupIterator = groupSearch.iterator();
				// A null iterator skips this base, but the finally block still closes the search.
				if (groupIterator == null)
					continue;

				while (groupIterator.hasNext()) {
					SearchResult sr = groupIterator.next();
					Attributes lAttrs = sr.getAttributes();

					String dn = groupSearch.getDn(sr);
					String cn = dnToCn(dn);

					Attribute id = lAttrs.get("cn");
					String groupName;
					if (id != null)
						groupName = getSiteEscapeNameFromId(id);
					else
						groupName = dn;

					// sync the group
					if (groupName == null)
						continue;

					if (!record(dn, cn, groupName, lAttrs, ldapGuidAttribute))
						continue;

					Object[] gRow = getGroup(dn);
					if (gRow == null)
						continue;

					Long groupId = (Long) gRow[1];
					if (groupId == null)
						continue;

					String localDn = (String) gRow[3];
					if (localDn == null)
						continue;

					if (!workingWithAD) {
						// NOTE: Sync group membership reference attributes
						// after all groups/users have been created.
						GroupInfo groupInfo = new GroupInfo(groupId, localDn, dn);
						listOfGroupsToSyncMembership.add(groupInfo);
					} else {
						String guid = getLdapGuid(lAttrs, ldapGuidAttribute);
						String objectSid = getObjectSid(lAttrs);

						// NOTE: AD special case.
						ADGroupInfo adGroupInfo = new ADGroupInfo(groupId, groupName, localDn, guid, objectSid);
						listOfADGroupsToSyncMembership.add(adGroupInfo);
					}
				}

				if (listOfGroupsToSyncMembership != null) {
					// Sync up group memberships
					// Iterate through each group and define memberships
					for (GroupInfo nextGroupInfo : listOfGroupsToSyncMembership) {
						Set memberSet = directoryAccess.getMembership(nextGroupInfo.getForeignDn(), null);
						Enumeration members = new EnumeratedIterator(memberSet.iterator());

						syncMembership(nextGroupInfo.getId(), nextGroupInfo.getLocalDn(), members);
					}
				}
				if (listOfADGroupsToSyncMembership != null) {
					for (ADGroupInfo nextADGroupInfo : listOfADGroupsToSyncMembership) {
						Enumeration members = null;
						members = getGroupMembershipFromAD(nextADGroupInfo.getGuid(), nextADGroupInfo.getObjectSid(), nextADGroupInfo.getName(), config, searchInfo);
						// A null result from AD leaves this group's membership unchanged.
						if (members != null)
							syncMembership(nextADGroupInfo.getId(),	nextADGroupInfo.getLocalDn(), members);
					}
				}
			} catch (Exception ex) {
				logger.error("Exception");
				throw ex;
			} finally {
				if (groupSearch != null)
					groupSearch.close();
			}
		}

		logger.info("syncGroups(): SUCESS");
	}

	/**
	 * Returns true only when the group is present in the repository after this call, either
	 * matched or newly created. Only then does the caller queue its membership. It returns false
	 * for a missing GUID, a DN already seen in this run, a group that is neither matched nor
	 * created, or a failed create.
	 */
	private boolean record(String dn, String cn, String groupName, Attributes attrs, String ldapGuidAttribute) throws NamingException {
		boolean isSSGroup = false;
		boolean foundLdapGuid = false;
		String ldapGuid = null;
		Object[] row = null;
		if (logger.isDebugEnabled()) {
			logger.debug("		Recording group: '" + dn + "'");
		}

		String foreignDn = dn;
		String localContainerDn = containerCoordinator.record(foreignDn);
		// The local DN is the group's cn under the container that containerCoordinator maps the
		// foreign DN to. It differs from the foreign DN whenever the containers differ.
		String localDn = "CN=" + cn + "," + localContainerDn;
		String typelessDN = getTypelessDN(localDn);

		// check if groups return an LDAP_GUID
		if (ldapGuidAttribute != null && ldapGuidAttribute.length() > 0) {
			ldapGuid = getLdapGuid(attrs, ldapGuidAttribute);
			// A configured GUID attribute that is absent or empty skips the group. Its notInLdap
			// entry is then kept, so the cleanup pass can delete it.
			if (ldapGuid == null || ldapGuid.length() <= 0)
				return false;

			// Look up ldapGuid against Repository Guids (by ldapGuid)
			row = m_listOfGroupsByLdapGuid.get(ldapGuid);
			if (row != null) {
				// Guid found
				foundLdapGuid = true;
				// removing from notInLdap to prevent it from being deleted.
				if (row[5] != null)
					notInLdap.remove(row[5]);
			}
		}

		// Because this check follows the GUID lookup, a repeated DN still clears its entry from
		// notInLdap before being skipped. Keys compare case-insensitively, so DNs differing only
		// in case count as the same group.
		if (foundNames.containsKey(foreignDn)) {
			logger.warn("Group already just got created, dn: " + foreignDn);
			return false;
		}

		if (foundLdapGuid && (row != null)) {
			// group exists in repository
			// sync or update Principal
			logger.debug("Group exists in repository, dn: " + foreignDn + " ldapGuid: " + ldapGuid);

			if (sync) {
				Map groupMods = getNewAttributeSet();
				boolean renameGroup = false;

				if (logger.isDebugEnabled())
					logger.debug("		Updating group:" + cn);

				getUpdates(mappingAttributeNames, mappingAttributes, attrs, groupMods,ldapGuidAttribute);

				String orgLocalDn = (String) row[3];
				// The compare ignores case, so a case-only change does not record the original
				// local DN.
				if (!localDn.equalsIgnoreCase(orgLocalDn)) {
					// put in the original dn
					groupMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_ORG_LOCAL_DN, orgLocalDn);
				}
				groupMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN, localDn);
				row[3] = localDn;
				groupMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_NAME, cn); 

				row[0] = cn;
				groupMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN, localDn);
				groupMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_FOREIGN_DN, foreignDn);
				// row[5] is replaced before the removal below. That removal therefore uses the
				// current foreign DN, while the one above used the loaded one.
				row[5] = foreignDn;
				groupMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_TYPELESS_DN, typelessDN);

				updateGroup((Long) row[1], groupMods);
			}
			dnGroups.put(foreignDn, row);
			// removing from notInLdap to prevent it from being deleted.
			if (row[5] != null)
				notInLdap.remove(row[5]);
			isSSGroup = true;
		} else if (create) {
			// group does not exist in target directory, create a new record
			// verify no group exists with provided DN before adding it.
			Map groupMods = getNewAttributeSet();
			{
				// A hit does not stop creation. The new group is only tagged with the duplicate-DN
				// field and its match is kept out of cleanup.
				Object[] r = ssDnGroups.get(foreignDn);
				if (r != null) {
					// groups exists with the same DN but no ldapGuid match.
					// removing from notInLdap to prevent it from
					// being deleted.
					if (r[5] != null)
						notInLdap.remove(r[5]);

					groupMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_DUPLICATE_DN,	localDn);
					logger.error("A group already exists in target, dn: " + localDn);
				}
			}
			// With an empty cn nothing is created, but the DN is still recorded in foundNames.
			if (cn != null && cn.length() > 0) {
				getUpdates(mappingAttributeNames, mappingAttributes, attrs,	groupMods, ldapGuidAttribute);
				groupMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_NAME, cn);
				groupMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN, localDn);
				groupMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_FOREIGN_DN, foreignDn);
				groupMods.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_TYPELESS_DN, typelessDN);
				Group group = createGroup(cn, groupMods);
				if (group != null) {
					Long id = group.getId();
					// The modify time is null for a group created in this run, unlike loaded rows,
					// which hold 0 or the foreign time.
					Object[] groupObj = { cn, id, false, localDn, null, foreignDn, ldapGuid, true };
					dnGroups.put(foreignDn, groupObj);
					isSSGroup = true;
				}
			}
		}
		// This runs for every DN that gets this far, including ones where nothing was created. Any
		// later result with the same DN in this run is then skipped.
		foundNames.put(foreignDn, cn);
		return isSSGroup;
	}

	public void wrapUp(boolean doCleanup) {
		logger.info("wrapUp() START");

		if (doCleanup)
			deleteObsoleteGroups();

		logger.info("wrapUp() END");
	}

	private void deleteObsoleteGroups() {
		if (notInLdap.isEmpty())
			return;

		Map groups = new HashMap();

		for (Map.Entry<String, String> me : notInLdap.entrySet()) {
			String localDn = null;
			String ldapGuid = null;
			Boolean fromLdap = false;

			String key = me.getKey();
			String valueDn = me.getValue();
			
			Object[] row = ssDnGroups.get(valueDn);
			if(row != null) {
				localDn = (String) row[3];
				ldapGuid =(String)row[6]; 
				fromLdap =(Boolean)row[7];
			}

			// only delete groups whose source of creation was Ldap, groups that we created and whose
			// ldap guid is not null as a minor sanity check to prevent accidentally deleting groups whose
			// guids weren't found in ldap because ldap was in error or some such thing.
			if ((Validator.isNotEmptyString(localDn)) && ldapGuid != null && ldapGuid.length() > 0 && Boolean.TRUE.equals(fromLdap)) {
				Map group = getNewAttributeSet();
				group.put(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN, localDn);
				// The key is the foreign DN, so one entry is kept per candidate.
				groups.put(key, group);
			}
		}

		if (!groups.isEmpty()) {
			logger.info("About to delete the following groups:");
			Iterator iter = groups.values().iterator();
			while (iter.hasNext()) {
				Map group = (Map) iter.next();
				String dn = (String) group.get(SyncConstants.AttributeKeys.FIELD_PRINCIPAL_LOCAL_DN);
				if (dn != null) {
					logger.info("	Group: " + dn);
				}
			}
			deleteGroups(groups);
		} else if (logger.isDebugEnabled()) {
			logger.debug("Groups not found in ldap:");
			for (String name : notInLdap.values()) {
				logger.debug("	'" + name + "'");
			}
		}
	}

	@Override
	protected String[] getAttributeNamesToRead() {
		LdapConnectionConfig config = getLdapConfig();
		String[] mappingAttributeNames = this.mappingAttributeNames;
		String[] memberAttributes = groupMemberAttributes;
		String[] attributeNamesToRead = null;
		boolean workingWithAD = (ldapDirType == SyncConstants.LdapDirType.AD);
		// When no mapping attributes are configured this returns null.
		if (mappingAttributeNames != null) {
			// DN, Mapped attributes, ldapGuidAttribute, and user member attributes
			// We don't need the member attributes if this is AD, because all that is needed for AD group processing
			// is objectSid and sAMAccountName.
			int len = 3;
			if (mappingAttributeNames != null)
				len += mappingAttributeNames.length;
			if (!workingWithAD && memberAttributes != null) // don't need the member attributes if this is AD, as
																											// all that is needed for AD group processing is
																											// objectSid and sAMAccountName
				len += memberAttributes.length;

			int index = 0;
			attributeNamesToRead = new String[len];
			int i;
			for (i = 0; i < mappingAttributeNames.length; i++) {
				attributeNamesToRead[index] = mappingAttributeNames[i];
				index++;
			}
			if (!workingWithAD) {
				for (i = 0; i < memberAttributes.length; i++) {
					attributeNamesToRead[index] = memberAttributes[i];
					index++;
				}
			}
			attributeNamesToRead[index] = config.getLdapGuidAttribute();
			index++;
			if (workingWithAD) {
				attributeNamesToRead[index] = "objectSid";
				index++;
				attributeNamesToRead[index] = "sAMAccountName";
				index++;
			}
		}
		return attributeNamesToRead;
	}

	private Object[] getGroup(String dn) {
		// dnGroups is keyed by foreign DN, filled by record() for matched or created groups.
		return (Object[]) dnGroups.get(dn);
	}
	
	/**
	 * Tries "name(1)" through "name(1000)" against ssDnGroups and returns the first free DN, or
	 * null if all are taken. The unsuffixed name itself is not tried.
	 */
	private String getUniqueDn(String originalName, String container) {
		String uniqueDn = null;
		String originalDn = makeDn(originalName, container);
		uniqueDn = null;
		for (int i = 1; i <= 1000; i++) {
			String tmpName = originalName + "(" + i + ")";
			String tmpDn = makeDn(tmpName, container);
			if (ssDnGroups.get(tmpDn) == null) {
				logger.debug("Got unique group name: " + tmpDn);
				uniqueDn = tmpDn;
				break;
			}
		}
		if (uniqueDn == null) {
			logger.error("Could not generate a unique name for the group: '" + originalDn + "'");
		}
		return uniqueDn;
	}

	protected String makeDn(String name, String container) {
		return "CN=" + name + "," + container;
	}
}
