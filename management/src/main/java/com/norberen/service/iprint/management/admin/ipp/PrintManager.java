package com.norberen.service.iprint.management.admin.ipp;

import com.norberen.service.iprint.management.request.dto.iObjectConfig;
import com.novell.service.iPrint.infrastructure.objectStore.LDAPCertException;
import com.novell.service.iPrint.infrastructure.objectStore.LDAPObjectStore;
import com.novell.service.iPrint.infrastructure.objectStore.ObjectStoreException;
import com.novell.service.iPrint.ipp.IPPAttribute;
import com.novell.service.iPrint.ipp.IPPAttributeGroup;
import com.novell.service.iPrint.ipp.IPPException;
import com.novell.service.iPrint.ipp.IPPValue;
import com.novell.service.iPrint.iprntman.PSM;
import com.novell.service.iPrint.iprntman.PrintManagerInfo;
import com.novell.service.iPrint.shared.AttrId;
import com.novell.service.iPrint.shared.iPrintException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Printer object that represents the LPS (Print Manager) service and associated
 * methods.
 *
 */
public class PrintManager extends PSM {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * LDAP attribute names read or written on the PSM and driver store objects.
     */
    private static final String MANAGER_LOCATION = "l";
    private static final String MANAGER_DESCRIPTION = "description";
    private static final String MANAGER_IDS = "iPrintManagerIDS";
    private static final String IDS_CUSTOMERS = "iPrintDriverStoreCustomers";
    /**
     * This holds the IDS DN read before an update. It is written back if the update fails and is
     * the DN that adjustDriverStoreCustomers removes the PSM from.
     */
    private String originalDriverStoreDN = null;

    public PrintManager(String PSMFQDN, String server) throws iPrintException {
        super(PSMFQDN, server);
    }

    public PrintManager(String PSMFQDN, String server, String location, String description) throws iPrintException {
        super(PSMFQDN, server, location, description);
    }

    /**
     * Call iprintmgr IPP request for creating PSM, set the default attributes.
     *
     * @param idsName
     *            Not used.
     * @param use_directory_server
     *            Override directory server, if set.
     * @param encodedPassword
     *            Base64 encoded password.
     * @exception iPrintException
     *                General iPrint exception.
     * @exception LDAPCertException
     *                LDAP certificate exception.
     * @exception ObjectStoreException
     *                General LDAP exception.
     * @exception UnsupportedEncodingException
     *                UTF-8 decode error.
     */
    public void createPSM(String idsName, String use_directory_server, String encodedPassword)
            throws iPrintException, LDAPCertException, ObjectStoreException, UnsupportedEncodingException {
        logger.debug("PrintManager::createPSM(): invoked with ndsAddress as : " + use_directory_server);

        // A null argument takes the field's directory server, and the PSM server when the field
        // is null too.
        if (null == use_directory_server) {
            if (null == this.useDirectoryServer) {
                this.useDirectoryServer = server;
            }
            use_directory_server = this.useDirectoryServer;
        }

        // IPP setConfig needs dotted format FQDN with '.' insted of ','
        String dottedFDN = PSMName.replace(',', '.');
        
        // Decode password from Base64.
        String objPassword = new String(Base64.decodeBase64(encodedPassword), "UTF8");

        // dottedFDN swaps every comma for a dot: "cn=psm,o=org" becomes "cn=psm.o=org". The
        // password has already been Base64-decoded as UTF-8 text.
        try {
            logger.info("PrintManager::createPSM() - Doing the set config, dirServer:" + this.useDirectoryServer + ", PSM:"
                    + dottedFDN);

            // Create LPS (PSM) using specified parameters.
            this.ippService   
              .setConfig(
                server,                     // ippSetConfigHost to be used to create the Print manager 
                use_directory_server,       // The ndsAddress
                StringUtils.EMPTY,       // This is for setting the drt database
                dottedFDN,                  // The Print Service Manager's XML name in the FDN format
                objPassword,       // The object password
                use_directory_server,       // The Directory Server name
                -1);              // The debug level
            logger.info("PrintManager::createPSM() - done");
        } catch (IPPException e) {
            logger.error("PrintManager::createPSM() - PSM setConfig failed, deleting the edir objects");
            logger.error("PrintManager::createPSM() - Exception:", e);

            throw new iPrintException(e);
        }
    }

    /**
     * Call iprintmgr IPP request for deleting Print Service, Database, does this
     * by stopping the service.
     *
     * @param use_directory_server
     *            Directory server used when stopping the service.
     * @exception iPrintException
     *                General iPrint exception.
     */
    public void deletePSM(String use_directory_server) throws iPrintException {
        logger.debug("PrintManager::deletePSM(): invoked with ndsAddress as : " + use_directory_server);
        // The service is stopped only if it is running.
        if (this.status()) {
	    this.stop(use_directory_server);
	}

        // deleting now
        try {
          // The database is deleted before the service. A failure of either is thrown as an
          // iPrintException.
          this.ippService.deleteServiceDatabase();
          this.ippService.deleteService();
          logger.info("PrintManager::deletePSM() - done");
        } catch (Exception err) {
          logger.error("IPP request for deleteService Failed", err);
          processException(err);
        }
    }

    /**
     * Call iprintmgr IPP request for updating System Driver Store
     *
     * @param driverStoreDN Driver Store DN to associate with the PSM
     * @exception iPrintException  General iPrint exception.
     */
    public void updatePSMDriverStore(String driverStoreDN) throws iPrintException {
        try {
            logger.debug("PrintManager::updatePSMDriverStore(): - invoked.");
            // Nothing is written back until the current IDS has been read in this call.
            originalDriverStoreDN = null;
            // A stopped PSM is rejected before any LDAP lookup.
            if (!status()) {
                throw new iPrintException(12582912);
            }
            // Getting and saving original  IDS before update
            originalDriverStoreDN = getPSMAssociatedDriverStore(null);
            
            // A missing or empty current IDS is rejected, and so is a request for the DN already
            // associated.
            if (StringUtils.isEmpty(originalDriverStoreDN)) {
                // PSM is started with no IDS till now. update should not happen.
                throw new iPrintException(10485780);
            } else if (originalDriverStoreDN.equals(driverStoreDN)) {
                // driverStoreDN is already set to the PSM, reject the update.
                logger.error("PrintManager::updatePSMDriverStore(): - Cannot update IDS " + driverStoreDN + "is already been associated.");
                throw new iPrintException(1088);
            } else {
                // Notify the service about the change to another driver store.
                notifyDriverStoreChange(driverStoreDN);
            }

            logger.debug("PrintManager::updatePSMDriverStore(): - done.");
        } catch (Exception e) {

            // Reverting IDS changes if update operation failed.
            if (originalDriverStoreDN != null) {
                setDriverStore(originalDriverStoreDN);
            }
            logger.error("PrintManager::updatePSMDriverStore -Error updating IDS" + e.getMessage());

            // processException always throws. Before it runs, the IDS attribute has been written
            // back to the value read at the start, if it was read; this happens for the rejections
            // after the read too. If that write-back fails, its exception is thrown instead.
            processException(e);
        }
    }
    
    /**
     * Get the DN of the driver store associated with the PSM.
     * @param use_directory_server directory server to contact, the PSM server if null
     * @exception iPrintException
     */
    private String getPSMAssociatedDriverStore(String use_directory_server) throws iPrintException {
        try {
            logger.debug("PrintManager::getExistingDriverStore(): - invoked.");
            String dsServer = null ;
            if (null != use_directory_server) {
                dsServer = use_directory_server;
            } else {
                dsServer = server;
            }
            
            // A new LDAPObjectStore replaces the inherited objectStore field on every call.
            objectStore = new LDAPObjectStore(dsServer, StringUtils.EMPTY, ippCreds.getLdapUserDN(), ippCreds.getUserPassword());
            
            String[] attrIds = new String[] { MANAGER_IDS };
            // Search LDAP to get detail information
            Attributes attrs = objectStore.getAttributes(PSMName, attrIds);
            
            logger.debug("PrintManager::getExistingDriverStore(): - done.");
            // Only the first value is returned. If the attribute is absent, the resulting
            // NullPointerException reaches processException and is thrown as an iPrintException.
            return attrs.get(MANAGER_IDS).get(0).toString();
            
        } catch (ObjectStoreException e) {
            logger.error("PrintManager::getExistingDriverStore - ObjectStoreException Caught while searching atrribute"+MANAGER_IDS+" for PSM" + e.getMessage());
            // Object store errors are reported as code 42991620 together with their message.
            throw new iPrintException(42991620, e.getMessage());
        } catch (Exception e) {
            processException(e);
            // This is never reached because processException always throws; the return is needed
            // only for the compiler.
            return null;
        }    
    }
    /**
     * Generic method for modifying attributes of a Print Service Manager
     *
     * @param use_directory_server - directory server to contact, the PSM server if null
     * @param attribute_name - The name of the attribute we will modify (add)
     * @param attribute_value - the new value our attribute will have
     * @exception iPrintException General iPrint exception.
     */
    private void modifyPSMAttributes(String use_directory_server, String attribute_name, String attribute_value)
            throws iPrintException {
        logger.debug("PrintManager::modifyPSMAttributes(): - invoked with attribute_name: " + attribute_name + " attribute_value: "
                + attribute_value);

        try {
            String dsServer;
            if (null != use_directory_server) {
                dsServer = use_directory_server;
            } else {
                dsServer = server;
            }
            objectStore = new LDAPObjectStore(dsServer, StringUtils.EMPTY, ippCreds.getLdapUserDN(), ippCreds.getUserPassword());

            String[] attrIds = new String[] { attribute_name };
            Attributes attrs = objectStore.getAttributes(PSMName, attrIds);

            // The values read are not used. This check only confirms that the read succeeded, and
            // this iPrintException is caught below and wrapped a second time.
            if (attrs == null) {
                logger.error("PrintManager::modifyAttributes() -Attributes (ldapObjStore.getAttributes()) returns null");
                throw new iPrintException(10485780);
            }

            // Only this single attribute and value are sent to modifyAttributes.
            BasicAttributes newAttrs = new BasicAttributes();
            newAttrs.put(new BasicAttribute(attribute_name, attribute_value));

            objectStore.modifyAttributes(PSMName, newAttrs);
            logger.debug("PrintManager::modifyPSMAttributes(): - done.");

        } catch (ObjectStoreException e) {
            logger.error("PrintManager::modifyPSMAttributes - ObjectStoreException Caught while modifying atrribute"+attribute_name+" for PSM" + e.getMessage());
            throw new iPrintException(42991620, e.getMessage());

        } catch (Exception e) {
            logger.error("PrintManagers::modifyAttributes() - Could not modify"+attribute_name+"attribute", e);
            processException(e);
        }

    }
    
    /**
     * Wraps or handles exception based on its exception code  .
     *
     * @param  e Exception
     * @exception iPrintException General iPrint exception.
     */
    private void processException(Exception e) throws iPrintException {
        // This method always throws. IPP error 983540 becomes code 14680067, and other IPP errors
        // keep their code. Every other exception, including an iPrintException, is wrapped in a
        // new one.
        if (e instanceof IPPException) {
            int errorCode = ((IPPException) e).getErrorCode();
            if (errorCode == 983540) {
                throw new iPrintException(14680067, e);
            } else {
                throw new iPrintException((IPPException) e);
            }
        } else {
            throw new iPrintException(e);
        }
    }

    /**
     * Method to update the location attribute of the PSM.
     *
     * @param location - the new location
     * @exception iPrintException General iPrint exception.
     */
    public void updateLocation(String location) throws iPrintException {
        try {
            logger.debug("PrintManager::updateLocation(): - invoked.");
            // A null directory server means the PSM server is contacted.
            modifyPSMAttributes(null, MANAGER_LOCATION, location);
            logger.debug("PrintManager::updateLocation(): - done.");
        } catch (Exception e) {
            logger.error("PrintManager::updateLocation(): - Error updating location of the PSM.");
            processException(e);
        }
    }

    /**
     * Method to update the description attribute of the PSM.
     *
     * @param description
     *            - the new description
     * @exception iPrintException
     *                General iPrint exception.
     */
    public void updateDescription(String description) throws iPrintException {
        try {
            logger.debug("PrintManager::updateDescription(): - invoked.");
            modifyPSMAttributes(null, MANAGER_DESCRIPTION, description);
            logger.debug("PrintManager::updateDescription(): - done.");
        } catch (Exception e) {
            logger.error("PrintManager::updateDescription(): - Error updating description of the PSM.");
            processException(e);
        }
    }

    /**
     * Method to update the driver store associated to the PSM object
     * 
     * @param driverStoreDN
     *            - the driver store DN
     * @exception iPrintException
     *                General iPrint exception.
     */
    
    private void setDriverStore(String driverStoreDN) throws iPrintException {
        try {
            logger.debug("PrintManager::setDriverStore(): - invoked.");
            modifyPSMAttributes(null, MANAGER_IDS, driverStoreDN);
            logger.debug("PrintManager::setDriverStore(): - done.");

        } catch (Exception e) {
            logger.error("PrintManager::setDriverStore(): - Error updating IDS associated to PSM.");
            processException(e);
        }
    }
    
    /**
     * Method to Send notification of change in Driver Store. 
     * @param driverStoreDN
     *            - the driver store FQDN
     * @exception iPrintException
     *                General iPrint exception.
     */
    private void notifyDriverStoreChange(String driverStoreDN) throws iPrintException {
        logger.debug("PrintManager::notifyDriverStoreChange(): - invoked.");
        // A fresh group holding only the driver store attribute, so no other attribute is sent
        // with the change.
        IPPAttributeGroup attrGroup = new IPPAttributeGroup();
        IPPAttribute ippAttr = attrGroup.createAttribute((byte) 0,
                AttrId.PRINTER_DRIVER_STORE.getId());
        IPPValue ippValue = new IPPValue(driverStoreDN);
        ippAttr.addAttributeValue(ippValue);

        try {
            // Only the service is notified here; the LDAP IDS attribute itself is not written by
            // this method.
            this.ippService.setObjectAttributes(attrGroup);
            logger.debug("PrintManager::notifyDriverStoreChange(): - done.");
        } catch (IPPException e) {
            processException(e);
        }
    }

   
    /**
     * adjust driver store iPrintDriverStoreCustomers  attribute
     * @param use_directory_server
     * @param driverStoreDN
     * @exception iPrintException
     *                General iPrint exception.
     */
	private void adjustDriverStoreCustomers(String use_directory_server, String driverStoreDN)
			throws iPrintException {
		try {
			logger.debug("PrintManager::adjustDriverStoreCustomers(): - invoked.");
			String dsServer = null;
			if (null != use_directory_server) {
				dsServer = use_directory_server;
			} else {
				dsServer = server;
			}

			objectStore = new LDAPObjectStore(dsServer, StringUtils.EMPTY,
					ippCreds.getLdapUserDN(), ippCreds.getUserPassword());

			// Adding attribute and value to new IDS
			BasicAttributes newAttrs = new BasicAttributes();
			// The same attribute set is added to the new IDS and then removed from the old one, so
			// only this PSM's entry moves.
			BasicAttribute basicAttrib = new BasicAttribute(IDS_CUSTOMERS,
					PSMName);
			newAttrs.put(basicAttrib);
			// The PSM is added to the new IDS before it is removed from the old one. If the
			// removal fails, it is listed on both.
			objectStore.addAttributes(driverStoreDN, newAttrs);

			// Removing attribute and value from old IDS
			objectStore.removeAttributes(originalDriverStoreDN, newAttrs);

		} catch (ObjectStoreException e) {
			logger.error("PrintManager::adjustDriverStoreCustomers - ObjectStoreException Caught while adjustDriverStoreCustomers for PSM"
					+ e.getMessage());
			throw new iPrintException(42991620, e.getMessage());

		} catch (Exception e) {
			logger.error("PrintManagers::adjustDriverStoreCustomers() - Could not modify iPrintDriverStoreCustomers attribute", e);
			processException(e);
		}
	}
 
    
    /**
     * This method is to listing all configured psm and its default value
     * 
     * @return ArrayList<PrintManagerInfo> an ArrayList of PrintManagerInfo
     *         Object contains details of PSM.
     * @exception LDAPCertException,
     *                ObjectStoreException, NamingException,iPrintException - are
     *                thrown by the methods as per the exception occurred in the
     *                methods.
     */
    public ArrayList<PrintManagerInfo> listAllPsm() throws LDAPCertException, ObjectStoreException, NamingException,
            iPrintException {
        ArrayList<PrintManagerInfo> pmInfoList = new ArrayList<PrintManagerInfo>();
        int psmCount = 0;
        String defaultPSM = null;
        // The search starts from an empty base and matches every object whose objectClass is
        // iPrintManager.
        objectStore = new LDAPObjectStore(server, StringUtils.EMPTY, ippCreds.getLdapUserDN(), ippCreds.getUserPassword());
        // Search for PSM
        Enumeration<SearchResult> psmObjEnum = objectStore.search(StringUtils.EMPTY, "objectClass", "iPrintManager");

        try {
            // A failure to read the default PSM is only logged; listing continues.
            defaultPSM = super.getDefault();
        } catch (iPrintException exception) {
            logger.warn("No Default PSM found?");
        }

        if (null == psmObjEnum) {
            logger.error("NULL Ldap search result for psm list");
        } else {
            // iterate if PSM found
            while (psmObjEnum.hasMoreElements()) {
                String CN = null;

                SearchResult psmResult = psmObjEnum.nextElement();
                {
                    // SearchResult.getName gives the name relative to the search base.
                    CN = psmResult.getName();
                }
                // create dto object
                PrintManagerInfo pmInfo = new PrintManagerInfo(CN, false, (String) null, (Integer)null, (String) null, (String) null);
                if (defaultPSM != null && defaultPSM.equalsIgnoreCase(CN)) {
                    pmInfo.setIsDefault(true);
                }
                pmInfoList.add(pmInfo);
                psmCount++;

            }
            logger.info("No of PSM found: " + psmCount);
            // When no PSM is found, null is returned rather than an empty list.
            if (0 != psmCount) {
                return pmInfoList;
            }
        }

        return null;
    }
    
    /**
     * Get iObject config.
     * @return the object config with the Base64 encoded object password
     * @throws iPrintException
     */
    public iObjectConfig getObjectConfig() throws iPrintException {
    	try {
			getPasswordFromConfigFile();
			// The password is Base64-encoded as UTF-8, the reverse of createPSM: "abc" becomes
			// "YWJj".
			String encodedSecret = new String(Base64.encodeBase64(ippService.getObjectPassword().getBytes(StandardCharsets.UTF_8)));
			return new iObjectConfig(ippService.getDSObjName(), ippService.getDSObjName(), encodedSecret, ippService.getDirectoryServerName());
		} catch (Exception e) {
			// Any exception, including an iPrintException, is wrapped in a new iPrintException.
			throw new iPrintException(e);
		}
    }
}
