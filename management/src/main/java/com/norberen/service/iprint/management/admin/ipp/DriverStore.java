/*
 * Manages one driver store's IDS service configuration and its LDAP entry, using state inherited
 * from Ids (ippIDS, ldapObjStore, cred, idsAddress, driverStoreFDN). Every method that uses ippIDS
 * calls createIPPIDS first, and configuration changes are applied by cycling the service with stop
 * then start. The object password travels base64-encoded: getObjectConfig encodes it and createDS
 * decodes it, so one store's secret can be handed straight to createDS on another. Failures become
 * iPrintException, mostly through processException, which always throws.
 */
package com.norberen.service.iprint.management.admin.ipp;

import com.norberen.service.iprint.management.request.dto.iObjectConfig;
import com.novell.service.iPrint.infrastructure.objectStore.LDAPCertException;
import com.novell.service.iPrint.infrastructure.objectStore.LDAPObjectStore;
import com.novell.service.iPrint.infrastructure.objectStore.ObjectStoreException;
import com.novell.service.iPrint.ipp.IPPCertException;
import com.novell.service.iPrint.ipp.IPPException;
import com.novell.service.iPrint.iprntman.Ids;
import com.novell.service.iPrint.shared.iPrintException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverStore extends Ids {

    /**
     * LDAP attribute names written by updateDSLocAndDesc; "l" holds the location.
     */
    private static final String DRIVERSTORE_DESCRIPTION = "description";
    private static final String DRIVERSTORE_LOCATION = "l";
    /**
     * SLEEP_TIME is the milliseconds per poll in waitUntilShutdown, and MAX_LOOPS bounds how many
     * polls may still see the service running.
     */
    private static final int SLEEP_TIME = 500;
    private static final int MAX_LOOPS = 20;

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    public DriverStore(String driverStoreFDN, String idsAddress) throws iPrintException {
        super(driverStoreFDN, idsAddress);
    }

    /**
     * Loads the configuration for idsAddress and returns the object password as base64 of its
     * UTF-8 bytes, which is the form createDS expects. Every failure, including one from
     * createIPPIDS, is wrapped in iPrintException.
     */
    public iObjectConfig getObjectConfig() throws iPrintException {
        try {
            createIPPIDS();
            ippIDS.getConfig(idsAddress);
            String encodedSecret = new String(Base64.encodeBase64(ippIDS.getObjectPassword()
                    .getBytes(StandardCharsets.UTF_8)));
            return new iObjectConfig(ippIDS.getObjectName(), driverStoreFDN, encodedSecret,
                    ippIDS.getDirectoryServerName());
        } catch (Exception e) {
            throw new iPrintException(e);
        }
    }

    /**
     * encodedPassword must be base64 of UTF-8 text, and a null ndsAddress falls back to
     * idsAddress. createIPPIDS runs outside the try, so its exceptions reach the caller unwrapped.
     */
    public void createDS(String ndsAddress, String encodedPassword) throws iPrintException, UnsupportedEncodingException, LDAPCertException,
            ObjectStoreException {
        logger.debug("DriverStore::createDS(): invoked with ndsAddress as : " + ndsAddress);
        if (ndsAddress == null) {
            ndsAddress = this.idsAddress;
        }
        String objPassword = new String(Base64.decodeBase64(encodedPassword), "UTF8");
        String ndsName = ndsAddress;
        // Only commas change, e.g. "cn=DS,o=org" becomes "cn=DS.o=org".
        String dotFormattedDN = driverStoreFDN.replace(',', '.');

        createIPPIDS();
        try {
            // The address serves as both the server address and the server name. An IPPException
            // from the stop and start that follow arrives after setConfig has already run.
            ippIDS.setConfig(ndsAddress, "", dotFormattedDN, objPassword, ndsName, 524);

            stop();
            start();
        } catch (IPPCertException e) {
            logger.error("DriverStore::createDS():- IPPCertException occured \n", e);
            throw new iPrintException(e);
        } catch (IPPException e) {
            logger.error("DriverStore::createDS():- IPPException occured, throwing iPrintException \n", e);
            throw new iPrintException(16777217, e);
        }

        logger.info("DriverStore::createDS():- Ids [ " + driverStoreFDN + " ] creation successful.");
        logger.debug("DriverStore::createDS():- done.");
    }

    /**
     * Deletes the service configuration while the service is stopped, clears the object name, then
     * starts it again; only IPPException is wrapped here.
     */
    public void deleteDS() throws iPrintException, LDAPCertException, ObjectStoreException {
        logger.info("DriverStore::deleteDS():- invoked.");
        try {
            stop();
            createIPPIDS();
            ippIDS.deleteService();
            ippIDS.setObjectName((String) null);
            start();
        } catch (IPPException err) {
            logger.error("DriverStore::deleteDS():- IPPException caught, calling iPrintException ", err);
            throw new iPrintException(err);
        }

        logger.info("DriverStore::deleteDS():- Ids [ " + driverStoreFDN + " ] Deletion Successful.");
        logger.debug("DriverStore::deleteDS():- done.");
    }

    /**
     * Replaces one attribute on the driver store's LDAP entry. ObjectStoreException reaches the
     * caller as iPrintException with code 42991620; other exceptions are logged and passed to
     * processException.
     */
    private void modifyIdsAttributes(String user_directory_server, String attribute_name, String attribute_value) throws iPrintException {

        if (attribute_name != null && attribute_value != null)
            logger.debug("DriverStore::modifyPSMAttributes(): - invoked with attribute_name: " +
                    attribute_name + " attribute_value: " + attribute_value );
        try {
            String dsServer = null;
            // updateDSLocAndDesc always passes null, so its writes go to idsAddress.
            if ((null != user_directory_server)) {
                dsServer = user_directory_server;
            } else {
                dsServer = idsAddress;
            }

            // A new LDAPObjectStore, bound with the inherited cred, replaces ldapObjStore on each
            // call.
            this.ldapObjStore = new LDAPObjectStore(dsServer, "", cred.getLdapUserDN(), cred.getUserPassword());
            String [] attrIds = new String[1];
            attrIds [0] = attribute_name;
            Attributes attrs = this.ldapObjStore.getAttributes(driverStoreFDN, attrIds);
            // The iPrintException thrown here is caught by the generic catch below and reaches the
            // caller wrapped again by processException.
            if (attrs == null) {
                logger.error("DriverStore::modifyIdsAttributes() -Attributes (ldapObjStore.getAttributes()) returns null");
                throw new iPrintException(10485780);
            }
            // Modify the attribute
            BasicAttributes newAttr = new BasicAttributes();
            // An empty value writes the attribute with no values instead of an empty string. A
            // null value would fail here with NullPointerException, though callers in this class
            // never pass one.
            if (attribute_value.isEmpty()) {
                newAttr.put(new BasicAttribute(attribute_name));
            } else {
                newAttr.put(new BasicAttribute(attribute_name, attribute_value));
            }
            // Write back the set of new attribues to LDAP
            this.ldapObjStore.modifyAttributes(driverStoreFDN, newAttr);
            logger.debug("DriverStore::modifyIdsAttributes(): - done." );
        } catch (ObjectStoreException e) {
            logger.error("DriverStore::modifyIdsAttributes - ObjectStoreException Caught while modifying attribute {} for Ids {}", attribute_name,
                    e.getMessage());
            throw new iPrintException(42991620, e.getMessage());
        } catch (Exception e) {
            logger.error("DriverStore::modifyIdsAttributes() - Could not modify {} attribute", attribute_name, e);
            processException(e);
        }
    }

    /**
     * Always throws. An IPPException with code 983540 becomes code 14680067, and any other
     * IPPException goes to the iPrintException constructor that takes an IPPException. Every other
     * exception, iPrintException included, is wrapped as the cause.
     */
    public static void processException(Exception e) throws iPrintException {
        if (e instanceof IPPException) {
            int errorCode = ((IPPException) e).getErrorCode();

            if (errorCode == 983540) {
                errorCode = 14680067;
                throw new iPrintException(errorCode, e);
            }
            throw new iPrintException((IPPException) e);
        } else {
            throw new iPrintException(e);
        }
    }

    /**
     * Null skips a field and an empty string clears it. Location is written first, so a failed
     * location write leaves the description untouched; that failure, already an iPrintException,
     * is wrapped again by processException.
     */
    public void updateDSLocAndDesc(String location, String description) throws iPrintException {
        try {
            logger.debug("DriverStore::updateLocAndDesc(): - invoked.");
            if (location != null) {
                modifyIdsAttributes(null, DRIVERSTORE_LOCATION, location);
            }
            if (description != null) {
                modifyIdsAttributes(null, DRIVERSTORE_DESCRIPTION, description);
            }
            logger.debug("DriverStore::updateLocAndDesc(): - done.");
        } catch (Exception e) {
            logger.error("DriverStore::updateLocAndDesc(): - Error updating location or/and description of the Driver Store.");
            processException(e);
        }
    }


    /**
     * Unlike deleteDS, this neither stops nor restarts the service; moveDriverStore calls restart
     * afterwards.
     */
    public void removeServiceFromConfigFile() throws iPrintException {
        try {

            createIPPIDS();
            this.ippIDS.deleteService();

        } catch (IPPException e) {
            processException(e);
        }
    }

    /**
     * A timeout throws inside the try, so like any other failure it reaches the caller wrapped by
     * processException, and start is skipped.
     */
    public void restart() throws iPrintException {
        try {
            stop();
            if (!waitUntilShutdown()) {
                throw new iPrintException(13631491);
            }
            start();
        }  catch (Exception e) {
            processException(e);
        }
    }

    /**
     * Sleeps before each status check, and each check that sees status() report "ok" (case
     * ignored) increments loop. A service that never stops passes the checks at loop 0 to 19 and
     * fails the one at 20, leaving loop at 21; the method returns false after 21 sleeps, about
     * 10.5 seconds. Any other status ends the loop without the increment, so loop stays at most 20
     * and the result is true. Interruption returns false at once.
     */
    private boolean waitUntilShutdown() throws iPrintException, LDAPCertException {
        int loop = 0;
        do {
            try {
                System.out.println("Sleeping 1/2 second waiting for Driver Store to shutdown");
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                return false;
            }
        } while (this.status().equalsIgnoreCase("ok") && loop++ < MAX_LOOPS);
        if (loop > MAX_LOOPS) {
            System.out.println("Driver Store did not reach desired state after 10 seconds");
            return false;
        }
        return true;
    }

}
