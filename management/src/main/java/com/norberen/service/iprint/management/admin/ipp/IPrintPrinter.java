package com.norberen.service.iprint.management.admin.ipp;

import com.novell.service.iPrint.infrastructure.objectStore.LDAPCertException;
import com.novell.service.iPrint.infrastructure.objectStore.ObjectStoreException;
import com.novell.service.iPrint.ipp.IPPAttribute;
import com.novell.service.iPrint.ipp.IPPException;
import com.novell.service.iPrint.ipp.IPPValue;
import com.novell.service.iPrint.iprntman.Misc;
import com.novell.service.iPrint.iprntman.Printer;
import com.novell.service.iPrint.shared.AttrId;
import com.novell.service.iPrint.shared.iPrintAttrSetUtil;
import com.novell.service.iPrint.shared.iPrintException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Printer object that represents RPS printer and associated methods.
 *
 */
public class IPrintPrinter extends Printer {

    /**
     * The logger is named after the runtime class, so subclasses log under their own name.
     */
    protected Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Only the first occurrence is swapped for MOD_SEP in each LPR access entry.
     */
    private static final String UI_SEP = " : ";
    private static final String MOD_SEP = "////////";
    /**
     * A true filter flag is stored as LPR_FILTER_LP (3) and false as LPR_FILTER_NONE (0).
     */
    private static final int LPR_FILTER_NONE = 0;
    private static final int LPR_FILTER_LP = 3;

    /**
     * Get the Printer object.
     *
     * @param printername
     *            Printer.
     * @param ldapAddress
     *            LDAP server address contacted for search.
     * @param ippSetConfigHost
     *            Address of the host to set configuration.
     * @exception iPrintException
     *                General iPrint exception.
     */
    public IPrintPrinter(String printername, String ldapAddress, String ippSetConfigHost) throws iPrintException {
        super(printername, ldapAddress, ippSetConfigHost);
    }

    /**
     * Call iprintad IPP request for creating Printer, set the default
     * attributes.
     *
     * @param gwLoadString
     *            Gateway load command of the printer.
     * @param location
     *            Printer location.
     * @param description
     *            Printer description.
     * @param cl
     *            Not used.
     * @exception LDAPCertException
     *                LDAP certificate exception.
     * @exception ObjectStoreException
     *                General LDAP exception.
     * @exception iPrintException
     *                General iPrint exception.
     */
    public void createPrinter(String gwLoadString, String location, String description, HashMap cl)
            throws LDAPCertException, ObjectStoreException, iPrintException {
        logger.debug("IPrintPrinter::createPrinter(): - invoked.");

        logger.info("IPrintPrinter::createPrinter(): - Create args : ( " + gwLoadString + " , " + location + " , "
                + description + " ) ");
        try {

            // Default attribute set.
            formDefaultPAAttrSetUtil();

            // There are defaults.
            if (defaultPAAttrSetUtil.getAttrSet() != null) {

                // Convert default attributes into a printer attribute group.
                attrGroup = Misc.convertAttrSet(defaultPAAttrSetUtil.getAttrSet());

                // Location and description are applied only when a default attribute set exists;
                // otherwise attrGroup is left as it was.
                fillLocnAndDesc(location, description);
            }
            // The IPP service must be created before ippService is used below.
            createIPPService();
            // Add the gateway load command to the printer attributes.
            IPPAttribute ippAttr = attrGroup.createAttribute((byte) 0, AttrId.GATEWAY_COMMAND.getId());
            // The gateway load string is stored unchanged as the single value of the gateway
            // command attribute.
            IPPValue ippValue = new IPPValue(gwLoadString);
            ippAttr.addAttributeValue(ippValue);

            // Create the printer.
            logger.info("IPrintPrinter::createPrinter():-entering ippService.createPrinter with printerName : " + printerName);
            ippService.createPrinter(printerName, converToTypeless(printerFDN), attrGroup);

            // A non-empty errorString after the call counts as a failure even though no exception
            // was thrown; only an empty string means success.
            if (!errorString.equals("")) {
                logger.error("IPrintPrinter::createPrinter(): - Error in create printer in ipp is : " + errorString);
                throw new iPrintException(errorString);
            }

            logger.info("IPrintPrinter::createPrinter():Printer [ " + printerFDN + " ] Creation Successful");

            logger.info("IPrintPrinter::createPrinter(): - done");
        } catch (NamingException ne) {
            String msg = "Naming exception while forming defaultAttrSet : ";
            logger.error("IPrintPrinter::createPrinter():-Exception -", msg, ne);
            // Only the message is passed on; the NamingException is logged but not attached as the
            // cause.
            throw new iPrintException(msg);
        } catch (IPPException err) {
            throw new iPrintException(err);
        }
    }

    /**
     * Deletes a printer, does an IPP request for deleting the printer.
     *
     * @param printername
     *            The printer name.
     * @exception iPrintException
     *                General iPrint exception.
     * @exception LDAPCertException
     *                LDAP certificate exception.
     * @exception ObjectStoreException
     *                General LDAP exception.
     */
    public void deletePrinter(String printername) throws iPrintException, LDAPCertException, ObjectStoreException {
        logger.debug("IPrintPrinter::deletePrinter(): - invoked.");
        try {
            createIPPService();
            // This removes the printer named by the argument, not the printerName field of this
            // object.
            ippService.removePrinter(printername);
            logger.info("IPrintPrinter::deletePrinter():- Printer [ " + printername + " ] deleted Successfully.");
            logger.debug("IPrintPrinter::deletePrinter(): - done.");
        } catch (IPPException e) {
            logger.error("IPrintPrinter::deletePrinter(): -IPPException caught, Printer.delete failed, throwing iPrintException", e);
            throw new iPrintException(e);
        }
    }

    /**
     * Method rename.
     *
     * @param newPrintername
     *            String
     * @return boolean, true/false depending on rename was done successfully or
     *         not
     */
    public boolean rename(String newPrintername) throws iPrintException {
        try {
            createIPPService();
            // With a null printerName the service is not called and false is returned. True means
            // renamePrinter returned without an exception.
            if (printerName != null) {
                ippService.renamePrinter(printerName, newPrintername);
                return true;
            } else {
                logger.warn("The FDN of the current Printer: '" + printerName + "' could not be retrieved");
                return false;
            }
        } catch (IPPException e) {
            logger.error("IPPException caught during renaming the Printer, throwing iPrintException", e);
            throw new iPrintException(e);
        }
    }

    /**
     * Adds LPR filter address range to attribute value.
     *
     * @param lprFilterFlag
     *            Flag for LPR filter enablement.
     * @param listLprIPRange
     *            List containing IP address range and wildcard mask in String
     *            format.
     * @exception iPrintException
     *                General iPrint exception.
     */
    public void updateLPRSettings(Boolean lprFilterFlag, List<String> listLprIPRange) throws iPrintException {
        try {
            // Only attributes set on this fresh set are sent. If both arguments are null, an empty
            // set is still passed to setPrinterAttributes.
            iPrintAttrSetUtil attrSetUtil = new iPrintAttrSetUtil();

            // Set the LPR filter flag if specified.
            if (null != lprFilterFlag) {
                // A null flag leaves the filter setting untouched.
                attrSetUtil.setAttributeValue(AttrId.LPR_DATA_FILTER, (lprFilterFlag ? LPR_FILTER_LP : LPR_FILTER_NONE));
            }

            // Set LPR filter access attributes if specified.
            if (null != listLprIPRange) {
                // Existing entries are cleared first, so the list replaces the whole access
                // filter. An empty list clears every entry but still updates the configured time.
                attrSetUtil.removeAttributeValues(AttrId.LPR_ACCESS_FILTER);
                Attribute lprAccessAttr = attrSetUtil.getAttribute(AttrId.LPR_ACCESS_FILTER);

                for (String ipAddr : listLprIPRange) {
                    lprAccessAttr.add(ipAddr.replaceFirst(UI_SEP, MOD_SEP).getBytes(StandardCharsets.UTF_8));
                }

                // Set last modification time.
                long timestamp = System.currentTimeMillis() / 1000;
                // The timestamp is whole seconds, not milliseconds: 12345678 ms becomes 12345.
                attrSetUtil.setAttributeValue(AttrId.LPR_CONFIGURED_TIME, (int) timestamp);
            }

            // Update printer.
            setPrinterAttributes(attrSetUtil);
        } catch (Exception e) {
            // Every exception, including an iPrintException from setPrinterAttributes, is wrapped
            // in a new iPrintException.
            logger.error("IPPException caught during setting printer lpr filter attribute, throwing iPrintException", e);
            throw new iPrintException(e);
        }
    }
}
