/*
 * Tracks the directory containers needed to hold synced principals and creates the missing ones in
 * the repository. load() fills a case-insensitive map of existing containers from
 * RepositoryServiceManager. record() derives each principal's parent container DN and queues it
 * along with every ancestor that does not exist yet. commit() or wrapUp() then creates the queued
 * containers parent-first and adds them to the existing map. wrapUp() also empties both maps, so
 * load() has to run again before the next sync; in PREVIEW_ONLY mode nothing is created and the
 * queue is left as it is.
 */
package com.norberen.service.iprint.auth.sync.core;

import com.norberen.service.iprint.auth.sync.common.Container;
import com.norberen.service.iprint.auth.sync.ldap.LdapAccess;
import com.norberen.service.iprint.auth.sync.ldap.SyncConstants;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedCaseInsensitiveMap;

@Component("containerCoordinator")
public class ContainerCoordinator extends LdapAccess {

	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Case-insensitive ordering makes DNs that differ only in letter case map to the same entry.
	 */
	private Map<String, ContainerInfo> m_existingContainers=new TreeMap<String, ContainerInfo>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Used as an ordered set (value equals key); insertion order is kept, and because parents are
	 * inserted before children, creation later runs top-down.
	 */
	private Map<String, String> m_containersToBeCreated=new LinkedCaseInsensitiveMap();

	private SyncConstants.LdapDirType m_dirType=SyncConstants.LdapDirType.UNKNOWN;
	private SyncConstants.LdapSyncMode m_syncMode;

	@Autowired
	protected RepositoryServiceManager repositoryServiceManager;

	public ContainerCoordinator()
	{
		// The constructor overrides the UNKNOWN default, so record() works unless setLdapDirType
		// is called with another type.
		setLdapDirType(SyncConstants.LdapDirType.EDIR);
		setLdapSyncMode(SyncConstants.LdapSyncMode.PERFORM_SYNC);
	}

	/**
	 * Returns a fixed eight-element row built from a known container's id and DN, or null if the
	 * DN is unknown; with checkReference true, only containers that a recorded principal marked as
	 * referenced qualify.
	 */
	protected Object [] get(String dn, boolean checkReference)
	{
		Object[] obj=null;

		ContainerInfo containerInfo=m_existingContainers.get(dn);
		if (containerInfo != null && (!checkReference || containerInfo.isReferenced()))
			obj = new Object[] { "", containerInfo.getId(), Boolean.FALSE, containerInfo.getDn(), null, null, null, Boolean.FALSE};

		return obj;
	}

	public void load()
	{
		// Clearing first drops both stale existing entries and any containers still queued from an
		// earlier run.
		clear();
		List<Container> listOfContainers = repositoryServiceManager.getAllContainers();
		if (listOfContainers != null)
		{
			for (Container nextContainer : listOfContainers)
			{
				addExistingContainer(nextContainer);
			}
		}
	}
	
	public String record(String principalDn) throws NamingException 
	{
		String containerDn = null;
		try 
		{
			if(m_dirType != SyncConstants.LdapDirType.EDIR)
				throw new NamingException ("Target is not a supported type (Non-EDIR]");

			// Rewrites every ",CN=" (any case) into ",OU=", so CN components after the first RDN
			// are treated as containers; for example, "cn=jdoe,cn=Users,o=corp" becomes
			// "cn=jdoe,OU=Users,o=corp", while the leading "cn=jdoe" is untouched because no comma
			// precedes it.
			String targetPrincipalDn = principalDn.replaceAll("(?i)" + Pattern.quote(",CN="), ",OU=");
			// Returns the parent container DN, or null when the principal has no parent of a
			// supported type.
			containerDn = addContainersForPrincipal(targetPrincipalDn);				
		}
		catch (Exception ex) 
		{
			logger.error("Exception");
			throw ex;
		}
		return containerDn;
	}
	
	public void commit()
	{
		//write any recently recorded containers to the repository
		createNewContainers();
	}
	
	public void wrapUp(boolean deleteObsoleteContainers)
	{
		if(deleteObsoleteContainers)
			deleteObsoleteContainers();

		createNewContainers();

		// Both maps are emptied, so after wrapUp the coordinator knows no containers until load()
		// runs again.
		clear();
	}
	
	public void clear()
	{
		m_containersToBeCreated.clear();
		m_existingContainers.clear();
	}
	
	private void addContainerToBeCreated(String dn)
	{
		// Lookup is case-insensitive; an existing container is only marked referenced, and the
		// recursion stops there without checking its ancestors.
		ContainerInfo containerInfo = m_existingContainers.get(dn);
		if (containerInfo != null)
		{
			containerInfo.setReferenced(true);
		}
		else if (m_containersToBeCreated.get(dn) == null)
		{
			// Recursing before the put queues ancestors first; for example, with only "o=corp"
			// existing, queuing "ou=a,ou=b,o=corp" marks o=corp referenced, then adds
			// "ou=b,o=corp", then "ou=a,ou=b,o=corp". The recursion ends at a top-level DN, whose
			// parent is null.
			String parentContainerDn = getParentContainerDn(dn);
			if (parentContainerDn != null && parentContainerDn.length() > 0)
				addContainerToBeCreated(parentContainerDn);

			logger.info("\t\tAdding to the list of containers to be created: " + dn);
			m_containersToBeCreated.put(dn, dn);
		}
	}
	
	private void addExistingContainer(Container container)
	{
		Long id = container.getId();
		String dn = container.getDn();
		String typelessDN = container.getTypelessDN();
		
		ContainerInfo containerInfo = new ContainerInfo(id, dn, typelessDN);
		// A duplicate DN replaces the earlier entry, and its referenced flag starts again at
		// false.
		m_existingContainers.put(dn, containerInfo);
	}
	
	private String addContainersForPrincipal(String principalDn)
	{
		String parentContainerDn = getParentContainerDn(principalDn);
		if(parentContainerDn != null)
		{
			addContainerToBeCreated(parentContainerDn);
		}
		return parentContainerDn;
	}
	
	private Container createContainer(String dn)
	{
		logger.info("\tAbout to create container: " + dn);
		try
		{
			repositoryServiceManager.createContainer(dn);

			return new Container(dn);
		}
		catch(Exception ex)
		{
			logger.error("Exception while creating container: " + dn);
			throw ex;
		}
	}
	
	private void createNewContainers()
	{
		// Preview mode returns before touching the queue, so queued DNs stay pending and no
		// repository writes happen.
		if (m_syncMode == SyncConstants.LdapSyncMode.PREVIEW_ONLY)
			return;

		try {
			if (m_containersToBeCreated.size() > 0) 
			{
				for (Map.Entry<String, String> mapEntry : m_containersToBeCreated.entrySet()) 
				{
					String dn = mapEntry.getKey();
					
					Container newContainer = createContainer(dn);
					if (newContainer != null) 
					{
						addExistingContainer(newContainer);
					}
				}
				
				// The queue is emptied only after every creation succeeds; if one throws, the loop
				// stops and the exception propagates with all entries still queued, including
				// those already created.
				m_containersToBeCreated.clear();
			}
		} 
		
		catch (Exception ex) 
		{
			logger.error("Exception while creating containers");
			throw ex;
		}
	}
	
	private String getParentContainerDn(String dn) 
	{
		if(dn==null)
			return null;

		// split at the first comma that is not escaped
		String[] parsedDn=dn.split("(?<!\\\\),", 2);
		if(parsedDn!=null && parsedDn.length==2)
		{
			String parentDn=parsedDn[1];
			String parentDn_tmp=parentDn.toLowerCase();
			// Only the lowercase copy is tested against the accepted container types; the parent
			// is returned in its original case, and any other type, such as a cn= parent, is
			// logged and yields null.
			if(parentDn_tmp.startsWith("ou=") || parentDn_tmp.startsWith("o=") || parentDn_tmp.startsWith("l=") || parentDn_tmp.startsWith("c=") || parentDn_tmp.startsWith("dc=") || parentDn_tmp.startsWith("st="))
				return parentDn;
			logger.error("Unsupported dn format:" + dn);
		}
		return null;
	}

	public void setLdapDirType(SyncConstants.LdapDirType dirType)
	{
		m_dirType=dirType;
	}

	public void setLdapSyncMode(SyncConstants.LdapSyncMode syncMode)
	{
		m_syncMode=syncMode;
	}

	private void deleteObsoleteContainers()
	{
	}
	
	public void updateExistingContainers()
	{
	}

	/**
	 * Per-container state for the existing map; the referenced flag is set when a recorded
	 * principal falls under the container and is read by get() when checkReference is true.
	 */
	class ContainerInfo 
	{
		private boolean m_referenced=false;
		private String m_dn;
		private Long m_id;
		private String m_typelessDN;
		
		public ContainerInfo(Long id, String dn, String typelessDN) 
		{
			m_id = id;
			m_dn = dn;
			m_typelessDN = typelessDN;
		}

		public String getDn() 
		{
			return m_dn;
		}
		
		public Long getId() 
		{	
			return m_id;
		}
		
		public String getTypelessDN() 
		{
			return m_typelessDN;
		}

		public boolean isReferenced()
		{
			return m_referenced;
		}

		public void setReferenced(boolean referenced)
		{
			m_referenced = referenced;
		}
	}
}
