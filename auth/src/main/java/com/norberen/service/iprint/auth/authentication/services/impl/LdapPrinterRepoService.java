/*
 * Implements the printer ACL contract by passing each call to LdapRepoUtils. Reads go straight
 * through. Add, remove and update all use the same updatePrinterACLs call and differ only in the
 * modify operation type they pass: ADD, REMOVE or REPLACE.
 */
package com.norberen.service.iprint.auth.authentication.services.impl;

import com.norberen.service.iprint.auth.authentication.repo.LdapModifyOpType;
import com.norberen.service.iprint.auth.authentication.repo.LdapRepoUtils;
import com.norberen.service.iprint.auth.authentication.repo.PrinterAccess;
import com.norberen.service.iprint.auth.authentication.services.PrinterRepoService;
import com.norberen.service.iprint.auth.common.exceptions.LDAPAuthenticationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ldapPrintRepoService")
public class LdapPrinterRepoService implements PrinterRepoService {

	protected static Logger logger = LoggerFactory.getLogger(LdapPrinterRepoService.class);
	
	@Autowired
	LdapRepoUtils ldapRepoUtils;

	@Override
	public PrinterAccess getPrinterACLs(String printerUri) throws LDAPAuthenticationException {
		return ldapRepoUtils.getPrinterACLs(printerUri);
	}
	
	@Override
	public PrinterAccess getPrinterACLs(String printerUri, String principal, String credentials) throws LDAPAuthenticationException {
		// The principal and credentials go to LdapRepoUtils unchanged, with no checking here.
		return ldapRepoUtils.getPrinterACLs(printerUri, principal, credentials);
	}
	
	@Override
	public PrinterAccess addPrinterACLs(PrinterAccess printerAccess, String principal, String credentials) throws LDAPAuthenticationException {
		// Same call as remove and update, with ADD as the operation type.
		return ldapRepoUtils.updatePrinterACLs(printerAccess, principal, credentials, LdapModifyOpType.ADD);
	}
	
	@Override
	public PrinterAccess removePrinterACLs(PrinterAccess printerAccess,  String principal, String credentials) throws LDAPAuthenticationException {
		return ldapRepoUtils.updatePrinterACLs(printerAccess, principal, credentials, LdapModifyOpType.REMOVE);
	}

	@Override
	public PrinterAccess updatePrinterACLs(PrinterAccess printerAccess, String principal, String credentials)
			throws LDAPAuthenticationException {
		// REPLACE is the only difference from the add and remove paths.
		return ldapRepoUtils.updatePrinterACLs(printerAccess, principal, credentials, LdapModifyOpType.REPLACE);
	}

}
