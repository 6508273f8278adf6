/*
 * Grants or revokes one directory ACL value on an object through LDAP. provisionManagerRights
 * builds a credential and an ACL value that gives a trustee "[Entry Rights]" over a subtree, then
 * calls modifyRights. modifyRights binds a new LDAPObjectStore and adds or removes that single
 * "ACL" value. It turns failures into iPrintException or log lines according to their message
 * text, while provisionManagerRights logs and drops any failure.
 */
package com.norberen.service.iprint.management.admin.services;

import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.objectStore.LDAPObjectStore;
import com.novell.service.iPrint.shared.iPrintException;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Ldap rights management utility for granting and revoking ACL rights
 * 
 */

@Service("ldapRightsManagement")
public class LdapRightsManagement {
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Grant adds the ACL value, and every other type, which here means Revoke, removes it.
     */
    public enum ACLModifyType {
        Grant, 
        Revoke
    }

	public void provisionManagerRights(ACLModifyType aclModifyType, String dsObjectDN, String trusteeDN, String edirAddress, String bindUser, String bindPassword) throws iPrintException {
		try {
            Credential cred = new Credential(edirAddress, bindUser, bindPassword, edirAddress);
			// A trustee "cn=admin,o=org" gives "16#subtree#cn=admin,o=org#[Entry Rights]".
			String ACL = "16#subtree#" + trusteeDN + "#[Entry Rights]";
			modifyRights(aclModifyType, dsObjectDN, ACL, cred);
        } catch (Exception ex) {
             // Nothing is rethrown, so this method returns normally whether or not the rights
             // changed.
             logger.error("Unable to modify rights for " + dsObjectDN, ex);
		}
	}

	public void modifyRights(ACLModifyType aclModifyType, String objectFqDn, String ACL, Credential cred) throws iPrintException {
		try {
			// establish ldap connection 
			LDAPObjectStore ldapObjStore = new LDAPObjectStore(cred.getServerName(), "", cred.getUserName(), cred.getPassword());
            logger.info("LDAPObjectStore init successful");
            // The check runs after the connection is made, and the iPrintException it throws is
            // caught below and sorted by its message like any other failure.
            if (objectFqDn == null || objectFqDn.isEmpty()) {
                throw new iPrintException(1030, "object-fdn-not-found");
            }
            BasicAttributes aclAttrs = new BasicAttributes();
            // The set holds exactly one ACL value, so only that value is passed to add or remove.
            BasicAttribute acl = new BasicAttribute("ACL", ACL);
            aclAttrs.put(acl);
            if (aclModifyType == ACLModifyType.Grant) {
                ldapObjStore.addAttributes(objectFqDn, aclAttrs);
            } else {
                ldapObjStore.removeAttributes(objectFqDn, aclAttrs);
            }
        } catch (Exception ex) {
            // A failing getLocalizedMessage() that returns null would raise NullPointerException
            // here instead of being sorted.
            if (ex.getLocalizedMessage().contains("AttributeInUseException")) {
                logger.info("modifyRights([Grant]) failed. [right-in-use]");
            }
            // Failures are sorted by their message text. Granting a right that is already set or
            // revoking one that is not set is only logged. Invalid or unknown names map to code
            // 1030. Anything else is rethrown carrying the original message.
            else if (ex.getLocalizedMessage().contains("NoSuchAttributeException")) {
                logger.info("modifyRights([Revoke]) failed. [right-not-set]");
            }
            else if (ex.getLocalizedMessage().contains("InvalidNameException")) {
				throw new iPrintException(1030, "fdn_syntax_error");
			}
			else if (ex.getLocalizedMessage().contains("NameNotFoundException")) {
				throw new iPrintException(1030, "NameNotFoundException_error");
			}
			else {
                throw new iPrintException(ex);
            }
        }
	}
}
