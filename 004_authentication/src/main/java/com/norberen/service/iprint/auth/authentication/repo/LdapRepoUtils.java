package com.norberen.service.iprint.auth.authentication.repo;

import com.norberen.service.iprint.auth.common.exceptions.LDAPAuthenticationException;
import com.norberen.service.iprint.auth.common.ldap.LdapConfig;
import com.norberen.service.iprint.auth.common.ldap.LdapHelper;
import com.norberen.service.iprint.auth.common.ldap.LocalLdapRepo;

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

@Component("ldapRepoUtils")
public class LdapRepoUtils {

    protected static Logger logger = LoggerFactory.getLogger(LdapRepoUtils.class);

    private static final String PRINTER_OBJECT_ATTRIBUTE = "objectClass";
    private static final String PRINTER_URI_ATTRIBUTE = "iPrintPrinterIPPURI";
    private static final String PRINTER_ACL_ATTRIBUTE = "iPrintPrinterACL";

    private static final String PRINTER_URI_FILTER = PRINTER_URI_ATTRIBUTE + "=";
    private static final String UID_FILTER = "uid" + "=";

    private static final String CN = "cn=";

    private EqualsFilter PrinterObjectFilter =  new EqualsFilter(PRINTER_OBJECT_ATTRIBUTE , "iPrintPrinter");

    @Autowired
    private LocalLdapRepo localLdapRepo;

    public PrinterAccess getPrinterACLs(String printerUri) throws LDAPAuthenticationException {
        LdapConfig localLdapConfig =  localLdapRepo.getLdapConfig();
        return getPrinterACLs(printerUri, localLdapConfig.getProxyUser(), localLdapConfig.getProxyPassword());
    }

    public PrinterAccess getPrinterACLs(String printerUri, String principal, String credentials) throws LDAPAuthenticationException {

        LdapContext ctx = null;

        try {
            ctx = getLdapConnection(principal, credentials);
            PrinterAccess printerAccess = getPrinterACLs(ctx, printerUri);
            return printerAccess;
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

    private PrinterAccess getPrinterACLs(LdapContext ctx, String printerUri) throws NamingException {

        NamingEnumeration<SearchResult> resultsEnum = null;

        try {
            ctx.setRequestControls(null);

            AndFilter andFilter = new AndFilter();
            andFilter.and(PrinterObjectFilter);
            andFilter.and(new EqualsFilter(PRINTER_URI_ATTRIBUTE, printerUri));

            String searchFilter = andFilter.toString();
            String[] attributesToRead = {PRINTER_ACL_ATTRIBUTE};

            SearchControls searchControl = LdapHelper.getSimpleSearchControls(SearchControls.SUBTREE_SCOPE, attributesToRead);

            resultsEnum = ctx.search("", searchFilter, searchControl);

            PrinterAccess printerAccess = new PrinterAccess();
            printerAccess.setPrinterUri(printerUri);
            int printerFoundCount = 0;

            while (resultsEnum.hasMore()) {
                SearchResult searchResult = (SearchResult) resultsEnum.next();

                String printerDN = LdapHelper.getDistinguishedName(ctx, searchResult);
                printerAccess.setPrinterDN(printerDN);
                Attributes lAttrs = searchResult.getAttributes();

                Attribute aclAttr = lAttrs.get(PRINTER_ACL_ATTRIBUTE);

                if ((aclAttr != null) && (aclAttr.get() != null) && (aclAttr.size() != 0)) {
                    NamingEnumeration listOfAttrValues = aclAttr.getAll();
                    if (listOfAttrValues != null) {
                        try {
                            while (listOfAttrValues.hasMore()) {
                                Object valueObj = listOfAttrValues.next();
                                if (valueObj instanceof String) {
                                    String aclValue = (String) valueObj;
                                    PrinterACLEntry aclEntry = new PrinterACLEntry(aclValue);
                                    if (aclEntry.getType() == PrinterACLEntry.PrinterACLType.AZURE) {
                                        printerAccess.addACLEntry(aclEntry);
                                    }
                                }
                            }
                        }
                        finally {
                            LdapHelper.closeNamingEnumeration(listOfAttrValues);
                        }
                    }
                }
                printerFoundCount++;
            }

            if(printerFoundCount == 0){
                throw new NameNotFoundException("Printer not found: " + printerUri);
            }
            else if (printerFoundCount > 1) {
                throw new IncorrectResultSizeDataAccessException(1, printerFoundCount);
            }
            return printerAccess;
        }
        catch(Exception ex) {
            logger.error("Exception: ", ex);
            throw ex;
        } finally {
            LdapHelper.closeNamingEnumeration(resultsEnum);
        }
    }

    public PrinterAccess updatePrinterACLs(PrinterAccess printerAccess, String principal, String credentials) throws LDAPAuthenticationException {

        LdapContext ctx = null;

        try {
            ctx = getLdapConnection(principal, credentials);
            PrinterAccess modPrinterAccess = updatePrinterACLs(ctx, printerAccess);
            return modPrinterAccess;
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

            if(!newACLs.isEmpty()){
                Attributes newACLAttrs = buildMultiValueAttributes(PRINTER_ACL_ATTRIBUTE, newACLs);
                ctx.modifyAttributes(printerDN, LdapContext.ADD_ATTRIBUTE, newACLAttrs);
            }
            if(!remACLs.isEmpty()){
                Attributes remACLAttrs = buildMultiValueAttributes(PRINTER_ACL_ATTRIBUTE, remACLs);
                ctx.modifyAttributes(printerDN, LdapContext.REMOVE_ATTRIBUTE, remACLAttrs);
            }
            printerAccess.setPrinterDN(printerDN);
            return printerAccess;
        }
        catch(Exception ex) {
            logger.error("Exception: ", ex);
            throw ex;
        }
    }

    private LdapContext getLdapConnection(String principal, String credentials) throws LDAPAuthenticationException, NamingException {
        try {
            LdapConfig localLdapConfig =  localLdapRepo.getLdapConfig();
            String userDN = LdapHelper.findUserDN(localLdapConfig, principal);
            return LdapHelper.getLdapContext(localLdapConfig.getUrl(), userDN, credentials);
        } catch(AuthenticationException | InvalidNameException | NameNotFoundException ex) {
          throw new LDAPAuthenticationException(ex);
        }
    }

    private Attributes buildMultiValueAttributes(String attrName, Set<String> attrValues) {

        Attributes modAttributes = new BasicAttributes(true); //attribute names ignore case

        if(!attrValues.isEmpty()) {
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
