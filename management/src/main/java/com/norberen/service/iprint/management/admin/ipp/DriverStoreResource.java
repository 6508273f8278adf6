/*
 * Reads and writes the driver repositories of one IDS server over IPP with the credential given at
 * construction, and runs the move of a driver store to another server. getDrivers lists through
 * the https repository URI, addPrinterDriver and associatePPDToPDE write through the ipp URI, and
 * copyDrivers combines them for each repository name. moveDriverStore validates the destination
 * and reads the source secret through DriverStore. It then grants LDAP manager rights, configures
 * the destination, copies drivers, removes and restarts the source service, and revokes the
 * rights. Only the destination Linux check uses credentials from CredentialStore instead of the
 * constructor's.
 */
package com.norberen.service.iprint.management.admin.ipp;

import com.norberen.service.iprint.common.util.Utils;
import com.norberen.service.iprint.management.admin.services.LdapRightsManagement;
import com.norberen.service.iprint.management.request.dto.CopyDSRepoRequest;
import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;
import com.novell.service.iPrint.ipp.IPPAttribute;
import com.novell.service.iPrint.ipp.IPPAttributeGroup;
import com.novell.service.iPrint.ipp.IPPException;
import com.novell.service.iPrint.ipp.IPPIDSRepository;
import com.novell.service.iPrint.ipp.IPPIDSResource;
import com.novell.service.iPrint.ipp.IPPService;
import com.novell.service.iPrint.ipp.IPPValue;
import com.novell.service.iPrint.iprntman.Profile;
import com.novell.service.iPrint.shared.AttrId;
import com.novell.service.iPrint.shared.PrinterDriverInfo;
import com.novell.service.iPrint.shared.ResourceOSType;
import com.novell.service.iPrint.shared.iPrintException;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.utils.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverStoreResource {
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * ipp base URI of the IDS service, chosen by getRepositoryURI when secure is true.
     */
    private final String objectURI;
    private final String idsAddress;
    /**
     * For a destination instance, moveDriverStore uses this DN as the target of the rights grant
     * and revoke.
     */
    private final String dsFqDn;
    /**
     * Used for every repository listing, upload and association made through this instance.
     */
    private final Credential credential;
    private final LdapRightsManagement ldapRightsManagement;


    public DriverStoreResource(String dsFqDn, String idsAddress, Credential credential) throws iPrintException {
        this.dsFqDn = dsFqDn;
        this.idsAddress = idsAddress;
        this.objectURI = "ipp://" + idsAddress + "/ids";
        this.credential = credential;

        this.ldapRightsManagement = new LdapRightsManagement();
    }

    /**
     * For each repository name, resolves an OS type, lists this store's drivers of that type and
     * uploads each to destDriverStore, then links PPDs to their PDEs. An empty list copies
     * nothing, and drivers already uploaded stay in the destination when a later step fails.
     */
    public void copyDrivers(DriverStoreResource destDriverStore, List<String> listIdsRepoNames ) throws iPrintException {
        try {
            // The lambda cannot throw checked exceptions, so failures are wrapped in
            // RuntimeException below and unwrapped in the outer catch.
            listIdsRepoNames.forEach(repoName -> {
                try {
                    ResourceOSType osType = new ResourceOSType(Profile.getOsType(repoName));
                    ArrayList<PrinterDriverInfo> drivers = getDrivers(osType);
                    for (PrinterDriverInfo driverInfo : drivers) {
                        try {
                            logger.debug("Copying Driver: " + driverInfo.getDriverName());
                            InputStream inputStream = driverInfo.getDriverResource().getResourceData();
                            destDriverStore.addPrinterDriver(osType, driverInfo.getDriverName(),
                                    driverInfo.getDriverType(), inputStream);
                        }
                        catch (Exception ex1) {
                            logger.error("Exception: copyDrivers(): " + driverInfo.getDriverName(), ex1);
                            // Rethrowing stops this repository and, through the wrapping below,
                            // every remaining repository.
                            throw(ex1);
                        }
                    }

                    //associate ppd-pde
                    try {
                        // The try encloses the whole loop, so one failed association skips the
                        // rest for this repository, while copying continues with the next
                        // repository.
                        logger.debug("Associating PPD to PDE...");
                        for (PrinterDriverInfo driverInfo : drivers){
                            // Drivers with a null or empty PDE name have nothing to link.
                            if (!StringUtils.isEmpty(driverInfo.getPdeName())){

                                destDriverStore.associatePPDToPDE(osType, driverInfo.getDriverName(), driverInfo.getPdeName());
                            }
                        }
                    }
                    catch (Exception e) {
                        logger.warn("Exception: Association failed ppd -> pde:" + e.getMessage());
                        //Association is optional.  It is ok if it fails.
                    }

                }
                catch (Exception ex1) {
                    logger.error("Exception: copyDrivers(): " + ex1.getMessage(), ex1);

                   throw new RuntimeException(ex1);
                }
            });
        }
        catch (Exception ex) {
            // An iPrintException from getDrivers or an upload reaches the caller as itself.
            // Anything else rethrown here can only be unchecked, because the lambda wraps every
            // checked exception.
            if (ex.getCause() instanceof iPrintException) {
                throw (iPrintException) ex.getCause();
            }
            else {
                throw ex;
            }
        }
    }

    /**
     * Lists one OS-type repository on the https URI and requests only the four attributes in
     * attrIDs; when an attribute carries several values, the last one wins.
     */
    private ArrayList<PrinterDriverInfo> getDrivers(ResourceOSType osType) throws iPrintException {

        String repositoryURI = getRepositoryURI(false, osType);
        ArrayList resources = null;
        try {
            IPPIDSRepository repository = new IPPIDSRepository(
                    repositoryURI,
                    this.credential.getUserName(),
                    this.credential.getPassword(),
                    this.credential.getTreeName());

            String [] attrIDs  = { AttrId.RESOURCE_DRIVER_CLIENT_FILENAME.getId(),
                    AttrId.RESOURCE_URI.getId(),
                    AttrId.RESOURCE_DRIVER_FILE_TYPE.getId(),
                    AttrId.RESOURCE_PDE_NAME.getId()};

            resources = repository.listResources(attrIDs);

            int numResources = resources.size();
            ArrayList<PrinterDriverInfo> printerDriverInfos = new ArrayList<PrinterDriverInfo>();

            for (int i = 0; i < numResources; i++) {
                String driverName = null;
                String driverURI = null;
                String driverType = null;
                String pdeName = null;
                // Elements of the raw list are cast to IPPAttributeGroup, and fields are picked
                // out by matching attribute names.
                IPPAttributeGroup myResourceAttrGroup = (IPPAttributeGroup) resources.get(i);
                while (myResourceAttrGroup.hasNext()) {
                    IPPAttribute ippAttribute = myResourceAttrGroup.next();
                    String attributeName = ippAttribute.getName();
                    while (ippAttribute.hasNext()) {
                        IPPValue value = ippAttribute.next();
                        if (AttrId.RESOURCE_DRIVER_CLIENT_FILENAME.getId().equals(attributeName)) {
                            driverName = (String) value.value;
                        }
                        if (AttrId.RESOURCE_URI.getId().equals(attributeName)) {
                            driverURI = (String) value.value;
                        }
                        if (AttrId.RESOURCE_DRIVER_FILE_TYPE.getId().equals(attributeName)) {
                            driverType = (String) value.value;
                        }
                        if (AttrId.RESOURCE_PDE_NAME.getId().equals(attributeName)) {
                            pdeName = (String) value.value;
                        }
                    }
                }
                logger.debug("\niPrintLib-> Driver Name: " + driverName +
                        "\n            Driver URI: " + driverURI +
                        "\n            Driver Type: " + driverType +
                        "\n            OS type: " + osType.getName());
                // Name, URI and type are required: one resource missing any of them fails the
                // whole listing with 13631489, while the PDE name may stay null.
                if (osType == null || driverURI == null || driverName == null || driverType == null) {
                    throw new iPrintException(13631489);
                }
                printerDriverInfos.add(new PrinterDriverInfo(osType, driverURI, driverName, driverType, pdeName));
            }

            return printerDriverInfos;
        } catch (com.novell.service.iPrint.ipp.IPPException e) {
            throw new iPrintException(e);
        }
    }
    public String getRepositoryURI(boolean secure, ResourceOSType osType) {
        String baseURI;
        if (secure) {
            baseURI = this.objectURI;
        } else {
            baseURI = "https://" + this.idsAddress + "/ids";
        }
        return baseURI + getDriverPathForURI(osType);
    }

    public String getDriverPathForURI(ResourceOSType osType) {
        logger.info(" Entering");
        // The language part of the path is always "en".
        String driverPathForURI = "/driver_" + osType.getName() + "_" + osType.getCpu() + "_" + "en";
        logger.info("driver path for URI is " + driverPathForURI);
        return driverPathForURI;
    }

    /**
     * Uploads one driver into the OS repository on the ipp URI; every failure, checked or
     * unchecked, becomes an iPrintException.
     */
    public void addPrinterDriver(ResourceOSType osType, String driverName, String driverType, InputStream driverData) throws iPrintException {
        String repositoryURI = getRepositoryURI(true, osType);
        try {
            // Creating the resource uploads the driver data to the repository
            new IPPIDSResource(repositoryURI, this.credential.getUserName(), this.credential.getPassword(),
                    this.credential.getTreeName(), driverName, driverData, "deflate", driverType, driverName);

        } catch (com.novell.service.iPrint.ipp.IPPException e) {
            throw new iPrintException(e);
        }
        catch (Exception ex) {
            throw new iPrintException(ex);
        }
    }

    /**
     * Links a PPD to its PDE in the OS repository on the ipp URI; only IPPException is wrapped.
     */
    public void associatePPDToPDE(ResourceOSType osType, String ppd, String pdeAssociated) throws iPrintException {
        String repositoryURI = getRepositoryURI(true, osType);

        try {
            IPPIDSResource resource = new IPPIDSResource(
                    repositoryURI,
                    this.credential.getUserName(),
                    this.credential.getPassword(),
                    this.credential.getTreeName());

            resource.associatePPDtoPDE(repositoryURI, ppd, pdeAssociated);

        } catch (IPPException ex) {
            throw new iPrintException(ex);
        }
    }

    /**
     * Moves a driver store to another server. The steps must run in order. Manager rights are
     * granted before the destination is configured, and revoked after the source is cleaned up.
     * If any step after the grant throws, the later steps do not run, but the revoke still does.
     */
    public void moveDriverStore(DriverStoreResource destDriverStoreResource, CopyDSRepoRequest copyDSRepoRequest) throws iPrintException {
        try {
            String srcDsFqDn = this.dsFqDn;
            String srcIDSServer = this.idsAddress;

            String destEdirAddress = copyDSRepoRequest.geteDirAddress();
            List<String> listRepoNames = copyDSRepoRequest.getIdsRepoNames();

            // Built for this source store; it supplies the secret and later has its service
            // removed.
            DriverStore sourceDriverStore = new DriverStore(srcDsFqDn, srcIDSServer);

            //1. Validate Source/Dest addresses
            validateDestinationAddresses(destDriverStoreResource.idsAddress, destEdirAddress);

            //2. Get DS config from source
            String objectSecret = sourceDriverStore.getObjectConfig().getObjectSecret();
            // objectSecret is base64. The decoded password goes to the LDAP grant and revoke,
            // while the still-encoded secret goes to addDsConfigInDestination, whose createDS
            // decodes it itself.
            String objectPassword = new String(Base64.decodeBase64(objectSecret), StandardCharsets.UTF_8);

            //3. Grant manager rights to the destination user
            this.ldapRightsManagement.provisionManagerRights(LdapRightsManagement.ACLModifyType.Grant, destDriverStoreResource.dsFqDn,
                    destDriverStoreResource.credential.getUserName(), destEdirAddress, destDriverStoreResource.dsFqDn, objectPassword);

            // An exception from the revoke in the finally replaces any exception thrown by steps 4
            // to 6.
            try {
                //4. Add DS Config in the destination
                destDriverStoreResource.addDsConfigInDestination(destEdirAddress, objectSecret);

                //5. Copy all drivers in the repository to the destination
                copyDrivers(destDriverStoreResource, listRepoNames);

                //6. Remove DS config from source
                sourceDriverStore.removeServiceFromConfigFile();
                // Cycles the source service once its configuration entry is gone.
                sourceDriverStore.restart();
            }
            finally {
                //7. Revoke manager rights from the destination user
                this.ldapRightsManagement.provisionManagerRights(LdapRightsManagement.ACLModifyType.Revoke, destDriverStoreResource.dsFqDn,
                        destDriverStoreResource.credential.getUserName(), destEdirAddress, destDriverStoreResource.dsFqDn, objectPassword);
            }
        }
        catch (iPrintException ex) {
            // iPrintException passes unchanged so its code survives; other exceptions are wrapped.
            throw ex;
        }
        catch (Exception ex) {
            throw new iPrintException(ex);
        }
    }

    /**
     * Called on the destination instance. objectPassword must be the base64-encoded secret, since
     * createDS decodes it, and a null eDirAddress makes createDS fall back to this store's
     * idsAddress. Every failure, iPrintException included, is wrapped in a new iPrintException.
     */
    public void addDsConfigInDestination(String eDirAddress, String objectPassword) throws iPrintException {
        try {
            DriverStore destDriverStore = new DriverStore(this.dsFqDn, this.idsAddress);
            destDriverStore.createDS(eDirAddress, objectPassword);
            destDriverStore.restart();
        }
        catch (Exception ex) {
            throw new iPrintException(ex);
        }
    }

    /**
     * Called on the source instance, so this.idsAddress is the source IDS address.
     */
    public void validateDestinationAddresses(String newIDSAddress, String newDSAddress) throws iPrintException {
        try {
            String newLocationIPAddress = newIDSAddress;
            String currentLocationIPAddress = this.idsAddress;

            //1. compare destination IDS address with source IDS address
            if (!Utils.isIPAddressFormat(newIDSAddress)) {

                InetAddress inetAddress = InetAddress.getByName(newIDSAddress);
                newLocationIPAddress = inetAddress.getHostAddress();
            }
            if (!Utils.isIPAddressFormat(currentLocationIPAddress)) {

                InetAddress inetAddress = InetAddress.getByName(currentLocationIPAddress);
                currentLocationIPAddress = inetAddress.getHostAddress();
            }

            // Compares the resolved addresses as exact text.
            if (newLocationIPAddress.compareTo(currentLocationIPAddress) == 0) {
                throw new iPrintException(33554436, newIDSAddress);
            }
        }
        catch (UnknownHostException e) {
            throw new iPrintException(33554434, newIDSAddress);
        }

        //2. make sure a destination eDirectory address that differs from the source IDS address resolves
        if ((newDSAddress != null) && (newDSAddress.compareToIgnoreCase(this.idsAddress) != 0)) {
            // Only checks that the address resolves; a null address, or one equal to the source
            // IDS address with case ignored, is skipped.
            try {
                InetAddress.getByName(newDSAddress);
            }
            catch (UnknownHostException e) {
                throw new iPrintException(33554434, newDSAddress);
            }
        }

        //3. Make sure destination is a Linux server


        try {
            // Probes the destination over the ipps path with its own stored credentials; a failed
            // IPP call and a non-Linux answer both give 14680065.
            Credential destCreds = CredentialStore.CREDENTIALSTORE.getCredentials(newIDSAddress);
            String uri = "https://" + newIDSAddress + "/ipps";
            IPPService tempService = new IPPService(uri, destCreds.getUserName(), destCreds.getPassword(), destCreds.getTreeName());

            if (!isLinuxServer(tempService)) {
                throw new iPrintException(14680065);
            }
        }
        catch (com.novell.service.iPrint.ipp.IPPException e) {
            throw new iPrintException(14680065);
        }
    }

    /**
     * Lowercases the sysname property of the server version and returns true when it contains
     * "linux".
     */
    public boolean isLinuxServer(IPPService tempService) throws iPrintException{
        boolean isLinux = false;

        try {
            String version = tempService.getServerVersion().getProperty("sysname").toLowerCase();

            if (version.contains("linux")) {
                isLinux = true;
            }
        }
        catch (IPPException ex) {
            throw new iPrintException(ex);
        }

        return isLinux;
    }
}
