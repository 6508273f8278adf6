/*
 * Lists MAC driver profiles from the print server whose host is read from the proxy admin
 * configuration at construction time. The caller's credentials go into the shared credential store
 * before a Profile is created. Each DriverProfile is then mapped to a DriverProfileInfo, and the
 * list is wrapped in a success ListResponse tagged "list-driver-profile". An iPrintException
 * becomes an OperationException whose ErrorResponse carries the same operation name.
 */
package com.norberen.service.iprint.management.admin.services;

import com.norberen.service.iprint.management.admin.common.ErrorResponseBuilder;
import com.norberen.service.iprint.management.admin.exception.OperationException;
import com.norberen.service.iprint.management.response.dto.DriverProfileInfo;
import com.norberen.service.iprint.management.response.dto.ErrorResponse;
import com.norberen.service.iprint.management.response.dto.ListResponse;
import com.norberen.service.iprint.management.security.ProxyAdminConfig;
import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;
import com.novell.service.iPrint.iprntman.Profile;
import com.novell.service.iPrint.shared.DriverProfile;
import com.novell.service.iPrint.shared.ResourceOSType;
import com.novell.service.iPrint.shared.iPrintException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/*
 * This class provides operations related to driver profiles of iPrint printers
 */
@Service("driverProfileService")
public class DriverProfileService {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    private final String serverAddress;

    public DriverProfileService(ProxyAdminConfig proxyAdminConfig) {
        // The host is read once, and an exception here fails bean creation; AadService instead
        // falls back to localhost.
        this.serverAddress = proxyAdminConfig.getProxyConfig().getHost();
    }

    public ListResponse<DriverProfileInfo> getDriverProfileList(Credential creds) throws OperationException {

        try {
            // Must precede the Profile construction so the store holds this caller's credentials
            // for the lookup.
            CredentialStore.CREDENTIALSTORE.storeCredentials(creds);
            Profile profile = new Profile(serverAddress);
            
            // Only profiles of the MAC OS type are requested.
            List<DriverProfile> listProfiles = profile.getDriverProfiles(false, ResourceOSType.MAC);
            List<DriverProfileInfo> listDPinfo = listProfiles.stream().map(DriverProfileInfo::new).toList();

			// The builder result is raw-cast to the typed response, and the list is attached after
			// building.
			ListResponse<DriverProfileInfo> response = (ListResponse)ListResponse.builder().success("list-driver-profile").build();
            response.setList(listDPinfo);
            return response;

        } catch (iPrintException ex) {
            logger.error("Exception: getDriverProfileList(): ", ex);
            ErrorResponse errorResponse = 
				ErrorResponseBuilder.create().setOperation("list-driver-profile").build(ex);
			throw new OperationException(errorResponse);
        }

    }
}
