/*
 * Reads and rewrites the iPrintPrinterACL values of one printer entry in the local LDAP directory.
 * Each public method looks up the DN of the given user (or the configured proxy user), binds as
 * that user and closes the context when done. Bind failures surface as LDAPAuthenticationException
 * and any other failure as RuntimeException. Every write first reads the printer through the
 * private search, which also yields the printer DN, then works out the values to add and remove as
 * strings. Only AZURE-type entries are read, so values of other types are not listed and are not
 * picked for removal.
 */
package com.norberen.service.iprint.auth.authentication.repo;

import com.norberen.service.iprint.auth.common.exceptions.LDAPAuthenticationException;
import com.norberen.service.iprint.auth.common.ldap.LdapConfig;
import com.norberen.service.iprint.auth.common.ldap.LdapHelper;
import com.norberen.service.iprint.auth.common.ldap.LocalLdapRepo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.stereotype.Component;

/**
 * Ldap Repo Utilities
 *
 */

@Component("ldapRepoUtils")
public class LdapRepoUtils {
	protected static Logger logger = LoggerFactory.getLogger(LdapRepoUtils.class);
	
	private static final String PRINTER_OBJECT_ATTRIBUTE = "objectClass";
	private static final String PRINTER_URI_ATTRIBUTE = "iPrintPrinterIPPURI";
	private static final String PRINTER_ACL_ATTRIBUTE = "iPrintPrinterACL";
	
	private static final String PRINTER_URI_FILTER = PRINTER_URI_ATTRIBUTE+"=";
	private static final String UID_FILTER = "uid=";
	private static final String CN = "cn=";

	/**
	 * Matches entries with objectClass iPrintPrinter; every printer search ANDs it with the URI
	 * match.
	 */
	private EqualsFilter PrinterObjectFilter = new EqualsFilter(PRINTER_OBJECT_ATTRIBUTE,"iPrintPrinter");
	
	/**
	 * Source of the LDAP URL, the proxy credentials and the configuration used to look up a user's
	 * DN.
	 */
	@Autowired
	private LocalLdapRepo localLdapRepo;
	
	/** 
	 * Get the Printer ACLs 
	 * @throws LDAPAuthenticationException 
	 * */
	public PrinterAccess getPrinterACLs(String printerUri) throws LDAPAuthenticationException{
		// Reads as the configured proxy user instead of a caller-supplied account.
		LdapConfig localLdapConfig = this.localLdapRepo.getLdapConfig();
		return getPrinterACLs(printerUri,localLdapConfig.getProxyUser(),localLdapConfig.getProxyPassword());
	}
	
	public PrinterAccess getPrinterACLs(String printerUri, String principal, String credentials) throws LDAPAuthenticationException{
		LdapContext ctx = null;
		try{
			ctx = getLdapConnection(principal, credentials);
			return getPrinterACLs(ctx,printerUri);
		}catch(LDAPAuthenticationException ex){
			// Bind failures pass through unchanged so callers can tell a bad login apart; anything
			// else, including a printer that is not found, is wrapped.
			throw ex;
		}catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			// Runs on every path, so the context opened above is closed even when the search
			// throws.
			LdapHelper.closeLdapContext(ctx);
		}
	}
	
	/** 
	 * Get the Printer ACLs 
	 * @throws NamingException 
	 * */
	private PrinterAccess getPrinterACLs(LdapContext ctx,String printerUri) throws NamingException{
		NamingEnumeration<SearchResult> resultsEnum = null;

		try{
			// Sends the search without any request controls that may be set on the context.
			ctx.setRequestControls(null);
			AndFilter andFilter = new AndFilter();
			andFilter.and(PrinterObjectFilter);
			andFilter.and( new EqualsFilter(PRINTER_URI_ATTRIBUTE,printerUri) );
			String searchFilter = andFilter.toString();
			String[] attributesToRead = {PRINTER_ACL_ATTRIBUTE};
			// Reads only the ACL attribute, searching the whole subtree below the context's base
			// (the empty name).
			SearchControls searchControl  = LdapHelper.getSimpleSearchControls(SearchControls.SUBTREE_SCOPE,attributesToRead);
			//printer acl
 			resultsEnum = ctx.search("", searchFilter, searchControl);
			PrinterAccess printerAccess = new PrinterAccess();
			printerAccess.setPrinterUri(printerUri);
			int printerFoundCount = 0;
			while(resultsEnum.hasMore()) {
				SearchResult searchResult = resultsEnum.next();
				// The DN is overwritten for each match; only a single match gets past the count
				// check below, so the kept DN is that match's.
				String printerDN = LdapHelper.getDistinguishedName(ctx,searchResult);
				printerAccess.setPrinterDN( printerDN );
			    Attributes lAttrs = searchResult.getAttributes();
			    Attribute aclAttr = lAttrs.get(PRINTER_ACL_ATTRIBUTE);
			    // A printer whose ACL attribute is absent or empty is still counted, with an empty
			    // entry list.
			    if( aclAttr != null && aclAttr.get() != null && aclAttr.size() != 0 ){
			    	 javax.naming.NamingEnumeration listOfAttrValues = aclAttr.getAll();
					if( listOfAttrValues != null ){
						try{
							while (listOfAttrValues.hasMore()) {
								Object valueObj = listOfAttrValues.next();
								// Non-string values are ignored.
								if( valueObj instanceof String ){
									String aclValue = (String)valueObj;
									PrinterACLEntry aclEntry = new PrinterACLEntry(aclValue);
									// Only AZURE entries are kept, and every update below diffs
									// against this list.
									if( aclEntry.getType() == PrinterACLEntry.PrinterACLType.AZURE ){
										printerAccess.addACLEntry(aclEntry);
									}
								}
							}
						}finally{
							LdapHelper.closeNamingEnumeration(listOfAttrValues);
						}
					}
			    }
			    //count printer found
			    printerFoundCount++;
			}
			// Not being a bind failure, this reaches callers of the public methods wrapped in a
			// RuntimeException.
			if( printerFoundCount == 0 ){
				throw new NameNotFoundException("Printer not found: "+printerUri);
			}else if( printerFoundCount > 1 ){
				// Expected count first, actual second: the same URI on two entries gives (1, 2).
				throw new IncorrectResultSizeDataAccessException(1, printerFoundCount);
			}
			return printerAccess;
		}catch(Exception ex){
			logger.error("Exception: ",ex);
			throw ex;
		}finally{
			// Closed on every path, including the not-found and duplicate throws.
			LdapHelper.closeNamingEnumeration(resultsEnum);
		}
	}
	
	/** 
	 * Update Printer ACLs 
	 * @throws LDAPAuthenticationException 
	 * */
	public PrinterAccess updatePrinterACLs(PrinterAccess printerAccess,String principal, String credentials, LdapModifyOpType modifyOpType) throws LDAPAuthenticationException{
		LdapContext ctx = null;
		try {
			ctx = getLdapConnection(principal, credentials);
			PrinterAccess modPrinterAccess;
			// REPLACE makes the printer's AZURE entries match the request; every other type goes
			// through modifyPrinterACLs.
			if( modifyOpType == LdapModifyOpType.REPLACE ){
				modPrinterAccess = replacePrinterACLs(ctx,printerAccess);
			}else{
				modPrinterAccess = modifyPrinterACLs(ctx,printerAccess,modifyOpType);
			}
			return modPrinterAccess;
		}catch(LDAPAuthenticationException ex){
			throw ex;
		}catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			LdapHelper.closeLdapContext(ctx);
		}
	}
	
	
	/** 
	 * Update Printer ACLs: the printer keeps exactly the given entries (equal entries stay as they are)
	 * @throws LDAPAuthenticationException 
	 * */
	public PrinterAccess updatePrinterACLs(PrinterAccess printerAccess, String principal, String credentials) throws LDAPAuthenticationException {
		LdapContext ctx = null;
		try {
			ctx = getLdapConnection(principal, credentials);
			return updatePrinterACLs(ctx, printerAccess);
		} catch(LDAPAuthenticationException ex) {
			throw ex;
		}
		catch(Exception ex) {
			throw new RuntimeException(ex);
		}
		finally {
			LdapHelper.closeLdapContext(ctx);
		}
	}

	private PrinterAccess updatePrinterACLs(LdapContext ctx, PrinterAccess printerAccess) throws NamingException {
		try {

			String printerUri = printerAccess.getPrinterUri();
			PrinterAccess currentPrinterAccess = getPrinterACLs(ctx, printerUri);

			String printerDN = currentPrinterAccess.getPrinterDN();

			List<PrinterACLEntry> currentACLs = currentPrinterAccess.getPrinterACLs();
			List<PrinterACLEntry> updateACLs = printerAccess.getPrinterACLs();

			// Diffs by PrinterACLEntry.equals only: with current {A, B} and request {B', C}, where
			// B' equals B but prints differently, C is added and A removed, while B stays as
			// stored and B' is not written.
			Set<String> newACLs = new HashSet<String>();
			Set<String> remACLs = new HashSet<String>();

			for(PrinterACLEntry aclEntry : updateACLs) {
				if(!currentACLs.contains(aclEntry)) {
					newACLs.add(aclEntry.toString());
				}
			}

			for(PrinterACLEntry aclEntry : currentACLs) {
				if(!updateACLs.contains(aclEntry)) {
					remACLs.add(aclEntry.toString());
				}
			}

			// Adds run before removals here, unlike the other two writers; each is a separate
			// modify call, so if the second throws, the first has already been applied.
			if(!newACLs.isEmpty()){
				Attributes newACLAttrs = buildMultiValueAttributes(PRINTER_ACL_ATTRIBUTE, newACLs);
				ctx.modifyAttributes(printerDN, LdapContext.ADD_ATTRIBUTE, newACLAttrs);
			}
			if(!remACLs.isEmpty()){
				Attributes remACLAttrs = buildMultiValueAttributes(PRINTER_ACL_ATTRIBUTE, remACLs);
				ctx.modifyAttributes(printerDN, LdapContext.REMOVE_ATTRIBUTE, remACLAttrs);
			}
			// Returns the request object with the DN filled in, not a fresh read of the directory.
			printerAccess.setPrinterDN(printerDN);
			return printerAccess;
		}
		catch(Exception ex) {
			logger.error("Exception: ", ex);
			throw ex;
		}
	}

	/** 
	 * Update Printer ACLs for ADD and REMOVE option
	 * @throws NamingException 
	 * */
	private PrinterAccess modifyPrinterACLs(LdapContext ctx,PrinterAccess printerAccess,LdapModifyOpType modifyOpType) throws NamingException{
		try{
			// The response lists only entries actually written (ADD) or removed (REMOVE), not the
			// printer's full ACL.
			PrinterAccess respPrinterAccess = new PrinterAccess(printerAccess.getPrinterUri(),new ArrayList<PrinterACLEntry>());
			String printerUri = printerAccess.getPrinterUri();
			PrinterAccess currentPrinterAccess = getPrinterACLs(ctx,printerUri);
			String printerDN = currentPrinterAccess.getPrinterDN();

			List<PrinterACLEntry> currentACLs = currentPrinterAccess.getPrinterACLs();

			List<PrinterACLEntry> updateACLs = printerAccess.getPrinterACLs();

			// Sets of strings collapse duplicate values: a request naming the same new entry twice
			// writes it once but lists it twice in the response.
			Set<String> newACLs = new HashSet<String>();
			Set<String> remACLs = new HashSet<String>();

			if( modifyOpType == LdapModifyOpType.ADD ){
				for(PrinterACLEntry newEntry : updateACLs ){
					// indexOf matches by PrinterACLEntry.equals, and a match whose string form
					// differs counts as a change: with current {A} and request {A', D}, A is
					// removed and A' and D are added.
					int foundIndex = currentACLs.indexOf(newEntry);
					if( foundIndex == -1 ){
						//add a new entry
						newACLs.add(newEntry.toString());
						respPrinterAccess.addACLEntry(newEntry);
					}else{
						//check if the entry needs an update
						PrinterACLEntry existingEntry = currentACLs.get(foundIndex);
						if( !existingEntry.toString().equals(newEntry.toString()) ){
							//create a new entry and delete the existing
							remACLs.add(existingEntry.toString());
							newACLs.add(newEntry.toString());
							respPrinterAccess.addACLEntry(newEntry);
						}
					}
				}
			}else if( modifyOpType == LdapModifyOpType.REMOVE ){
				for(PrinterACLEntry aclEntry : updateACLs ){
					// Entries not on the printer are skipped silently; for a match the stored
					// value is removed and reported, so a request for A' removes and returns A.
					int foundIndex = currentACLs.indexOf(aclEntry);
					if( foundIndex >= 0 ){
						//delete the entry
						PrinterACLEntry existingEntry = currentACLs.get(foundIndex);
						remACLs.add(existingEntry.toString());
						respPrinterAccess.addACLEntry(existingEntry);
					} 
				}
			} 
			// Removal runs before addition, so a changed entry's old value is taken off before its
			// new value goes on.
			if( !remACLs.isEmpty() ){
				Attributes remACLAttrs = buildMultiValueAttributes(PRINTER_ACL_ATTRIBUTE,remACLs);
				ctx.modifyAttributes(printerDN, DirContext.REMOVE_ATTRIBUTE,remACLAttrs);
			}
			if( !newACLs.isEmpty() ){
				Attributes newACLAttrs = buildMultiValueAttributes(PRINTER_ACL_ATTRIBUTE,newACLs);
				ctx.modifyAttributes(printerDN, DirContext.ADD_ATTRIBUTE,newACLAttrs);
			}
			respPrinterAccess.setPrinterDN(printerDN);
			return respPrinterAccess;
		}catch(Exception ex){
			logger.error("Exception: ",ex);
			throw ex;
		}
	}
	
	
	/** 
	 * Replace Printer ACLs with the given entries (REPLACE option)
	 * @throws NamingException 
	 * */
	private PrinterAccess replacePrinterACLs(LdapContext ctx,PrinterAccess printerAccess) throws NamingException{
		try{
			String printerUri = printerAccess.getPrinterUri();
			PrinterAccess currentPrinterAccess = getPrinterACLs(ctx,printerUri);
			String printerDN = currentPrinterAccess.getPrinterDN();
			
			List<PrinterACLEntry> currentACLs = currentPrinterAccess.getPrinterACLs();

			List<PrinterACLEntry> updateACLs = printerAccess.getPrinterACLs();

			Set<String> newACLs = new HashSet<String>();
			Set<String> remACLs = new HashSet<String>();
			//set for new enteries to be added
			for(PrinterACLEntry aclEntry : updateACLs ){
				if( !currentACLs.contains(aclEntry) ){
					newACLs.add(aclEntry.toString());
				} 
			}
			
			// With current {A, B} and request {B', C}, where B' equals B but prints differently:
			// the first loop adds C, this loop removes A and swaps B for B', leaving {B', C}.
			for(PrinterACLEntry existingEntry : currentACLs ){
				int foundIndex = updateACLs.indexOf(existingEntry);
				if( foundIndex == -1 ){
					remACLs.add(existingEntry.toString());
				}else{
					PrinterACLEntry newEntry = updateACLs.get(foundIndex);
					if( !newEntry.toString().equals(existingEntry.toString()) ){
						remACLs.add(existingEntry.toString());
						newACLs.add(newEntry.toString());
					}
				}
			}

			if( !remACLs.isEmpty() ){
				Attributes remACLAttrs = buildMultiValueAttributes(PRINTER_ACL_ATTRIBUTE,remACLs);
				ctx.modifyAttributes(printerDN, DirContext.REMOVE_ATTRIBUTE,remACLAttrs);
			}
			if( !newACLs.isEmpty() ){				
				Attributes newACLAttrs = buildMultiValueAttributes(PRINTER_ACL_ATTRIBUTE,newACLs);
				ctx.modifyAttributes(printerDN, DirContext.ADD_ATTRIBUTE,newACLAttrs);
			}
			// Returns the request itself with the DN set, not a fresh read of the directory.
			printerAccess.setPrinterDN(printerDN);
			return printerAccess;
		}catch(Exception ex){
			logger.error("Exception: ",ex);
			throw ex;
		}
	}
	
	private LdapContext getLdapConnection(String principal, String credentials) throws LDAPAuthenticationException, NamingException{
		try{
			LdapConfig localLdapConfig = this.localLdapRepo.getLdapConfig();
			
			// The principal is resolved to a DN through the local directory configuration, and the
			// bind then uses that DN with the credentials.
			String userDN = LdapHelper.findUserDN(localLdapConfig, principal);
			return LdapHelper.getLdapContext(localLdapConfig.getUrl(), userDN, credentials);
		}catch(AuthenticationException | InvalidNameException | NameNotFoundException ex){
			// These naming failures count as a bad login and become LDAPAuthenticationException,
			// which the public methods rethrow unwrapped; other NamingExceptions propagate as they
			// are.
			throw new LDAPAuthenticationException(ex);
		}
	}
	
	private Attributes buildMultiValueAttributes(String attrName, Set<String> attrValues){
		// The true flag makes attribute IDs case-insensitive.
		Attributes modAttributes = new BasicAttributes(true);
		// An empty set yields an empty Attributes; the callers only pass non-empty sets.
		if( !attrValues.isEmpty() ){
			Attribute attribute = new BasicAttribute(attrName);
			Iterator<String> iter = attrValues.iterator();
			while (iter.hasNext()) {
				String value = iter.next();
				attribute.add(value);
			}
			modAttributes.put(attribute);
		}
		return modAttributes;
	}
	
	
	
}
