/*
 * Reads directory attributes of driver store (IDS) and print manager (PSM) objects over LDAP and
 * copies them into DTOs. Each fetch binds a new LDAPObjectStore with the caller's server, user
 * name and password, then asks for the attribute names the caller passes in. Only attributes that
 * come back are copied, so the other DTO fields stay unset. fetchDriverStoreList runs
 * fetchDriverStoreAttributes for each IdsInfo and adds the FDN and status taken from it.
 * Exceptions are rethrown unchanged, so one failing store aborts the whole list.
 */
package com.norberen.service.iprint.management.admin.services;

import com.norberen.service.iprint.management.response.dto.IdsDetails;
import com.norberen.service.iprint.management.response.dto.PSMDetailsDto;
import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.objectStore.LDAPCertException;
import com.novell.service.iPrint.infrastructure.objectStore.LDAPObjectStore;
import com.novell.service.iPrint.infrastructure.objectStore.ObjectStoreException;
import com.novell.service.iPrint.shared.AttrId;
import com.novell.service.iPrint.shared.IdsInfo;

import java.util.ArrayList;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service for reading IDS and PSM object attributes from LDAP.
 * 
 */
@Service("ldapService")
public class LDAPService {

	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Output order follows idsInfos, and an empty array gives an empty list.
	 */
	public ArrayList<IdsDetails> fetchDriverStoreList(Credential creds, String[] atrribs, IdsInfo[] idsInfos)
			throws LDAPCertException, ObjectStoreException, NamingException {
		ArrayList<IdsDetails> idsList = new ArrayList<>();
		for (IdsInfo idsinfo : idsInfos) {
			try {
				IdsDetails idsDetails = fetchDriverStoreAttributes(creds, idsinfo.getIdsFDN(), atrribs);
				// The FDN and status come from IdsInfo rather than from LDAP, so they are set even
				// when the attribute set is empty.
				idsDetails.setDriverStoreFQDN(idsinfo.getIdsFDN());
				idsDetails.setIdsStatus(idsinfo.getIdsStatus());
				idsList.add(idsDetails);
			} catch (ObjectStoreException e) {
				// The first failure ends the loop, and no partial list is returned.
				throw e;
			} catch (NamingException e) {
				throw e;
			}
		}
		return idsList;
	}

	public IdsDetails fetchDriverStoreAttributes(Credential creds, String idsFDN, String[] atrribs)
			throws LDAPCertException, ObjectStoreException, NamingException {
		try {
			// A new connection is opened per call, so listing n stores opens n connections.
			LDAPObjectStore ldapObjectStore = createLdapObjectStore(creds);
			IdsDetails idsDetails = new IdsDetails();
			// Attributes not named in atrribs are absent from the result, and the null checks
			// below skip them.
			Attributes attribVal = ldapObjectStore.getAttributes(idsFDN, atrribs);
			logger.info("*********" + attribVal);
			if (attribVal.get(AttrId.IDS_CN.getId()) != null) {
				for (int i = 0; i < attribVal.get(AttrId.IDS_CN.getId()).size(); i++) {
					// Among several CN values, the last one without a dot wins. For values "IDS1"
					// and "IDS1.org" the name is "IDS1", and if every value has a dot the name
					// stays unset.
					if (!attribVal.get(AttrId.IDS_CN.getId()).get(i).toString().contains(".")) {
						idsDetails.setDriverStoreName(attribVal.get(AttrId.IDS_CN.getId()).get(i).toString());
					}
				}

			}
			if (attribVal.get(AttrId.IDS_VERSION.getId()) != null) {
				// get() takes only the first value; the customer and ACL lists below copy every
				// value in order.
				idsDetails.setVersion(attribVal.get(AttrId.IDS_VERSION.getId()).get().toString());
			}
			if (attribVal.get(AttrId.IDS_CUSTOMERS.getId()) != null) {
				ArrayList<String> customersList = new ArrayList<>();
				for (int i = 0; i < attribVal.get(AttrId.IDS_CUSTOMERS.getId()).size(); i++) {
					customersList.add(attribVal.get(AttrId.IDS_CUSTOMERS.getId()).get(i).toString());
				}
				idsDetails.setIdsCustomers(customersList);
			}
			if (attribVal.get(AttrId.LOCATION.getId()) != null) {
				idsDetails.setLocation(attribVal.get(AttrId.LOCATION.getId()).get().toString());
			}
			if (attribVal.get(AttrId.DESCRIPTION.getId()) != null) {
				idsDetails.setDescription(attribVal.get(AttrId.DESCRIPTION.getId()).get().toString());
			}
			if (attribVal.get(AttrId.IDS_ACL.getId()) != null) {
				ArrayList<String> aclList = new ArrayList<>();
				for (int i = 0; i < attribVal.get(AttrId.IDS_ACL.getId()).size(); i++) {
					aclList.add(attribVal.get(AttrId.IDS_ACL.getId()).get(i).toString());
				}
				idsDetails.setAclList(aclList);

			}
			if (attribVal.get(AttrId.IDS_IPPURI.getId()) != null) {
				idsDetails.setIppUri(attribVal.get(AttrId.IDS_IPPURI.getId()).get().toString());
			}
			return idsDetails;
		} catch (ObjectStoreException e) {
			throw e;
		} catch (NamingException e) {
			throw e;
		} catch (LDAPCertException e) {
			throw e;
		}
	}

	public PSMDetailsDto fetchPSMAtrributes(Credential creds, String psmFDN, String[] atrributes)
			throws LDAPCertException, ObjectStoreException, NamingException {
		try {
			LDAPObjectStore ldapObjectStore = createLdapObjectStore(creds);
			PSMDetailsDto psmDetailsDto = new PSMDetailsDto();
			Attributes attribVal = ldapObjectStore.getAttributes(psmFDN, atrributes);
			logger.info("*********" + attribVal);
			if (attribVal.get(AttrId.CN.getId()) != null) {
				psmDetailsDto.setPsmName(attribVal.get(AttrId.CN.getId()).get().toString());
			} else {
				// Without a CN, the name is taken from the first component of the DN:
				// "cn=PSM1,o=org" splits on "," to "cn=PSM1", then on "=" to "PSM1". A first
				// component with no "=" makes this throw ArrayIndexOutOfBoundsException.
				psmDetailsDto.setPsmName(psmFDN.split(",")[0].split("=")[1]);
			}
			if (attribVal.get(AttrId.VERSION.getId()) != null) {
				psmDetailsDto.setVersion(attribVal.get(AttrId.VERSION.getId()).get().toString());
			}
			if (attribVal.get(AttrId.DESCRIPTION.getId()) != null) {
				psmDetailsDto.setDescription(attribVal.get(AttrId.DESCRIPTION.getId()).get().toString());
			}
			if (attribVal.get(AttrId.LOCATION.getId()) != null) {
				psmDetailsDto.setLocation(attribVal.get(AttrId.LOCATION.getId()).get().toString());
			}
			if (attribVal.get(AttrId.PSM_DBPATH.getId()) != null) {
				psmDetailsDto.setiPrintManagerDBPath(attribVal.get(AttrId.PSM_DBPATH.getId()).get().toString());
			}
			if (attribVal.get(AttrId.PSM_IDS.getId()) != null) {
				psmDetailsDto.setDriverStoreFQDN(attribVal.get(AttrId.PSM_IDS.getId()).get().toString());
			}
			if (attribVal.get(AttrId.STATUS.getId()) != null) {
				// True only when the first status value is the text "2"; any other value gives
				// false, and a missing attribute leaves the DTO default.
				psmDetailsDto.setPsmStatus(attribVal.get(AttrId.STATUS.getId()).get().toString().equalsIgnoreCase("2"));
			}
			if (attribVal.get(AttrId.ACL.getId()) != null) {
				ArrayList<String> aclList = new ArrayList<>();
				for (int i = 0; i < attribVal.get(AttrId.ACL.getId()).size(); i++) {
					aclList.add(attribVal.get(AttrId.ACL.getId()).get(i).toString());
				}
				psmDetailsDto.setAclList(aclList);
			}
			return psmDetailsDto;
		} catch (ObjectStoreException e) {
			throw e;
		} catch (NamingException e) {
			throw e;
		} catch (LDAPCertException e) {
			throw e;
		}
	}

	/**
	 * Logs each failure here and then rethrows it, so the calling fetch method also sees it.
	 */
	private LDAPObjectStore createLdapObjectStore(Credential creds) throws LDAPCertException, ObjectStoreException {
		try {
			return new LDAPObjectStore(creds.getServerName(), "", creds.getUserName(), creds.getPassword());
		} catch (LDAPCertException e) {
			logger.error("LDAPCertException occurred in createLdapObjectStore \n", e);
			throw e;
		} catch (ObjectStoreException e) {
			logger.error("ObjectStoreException occurred in createLdapObjectStore \n", e);
			throw e;
		}
	}
}
