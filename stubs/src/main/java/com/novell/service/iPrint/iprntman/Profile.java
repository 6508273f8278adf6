/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.iprntman;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.novell.service.iPrint.shared.DriverProfile;
import com.novell.service.iPrint.shared.ResourceOSType;
import com.novell.service.iPrint.shared.iPrintException;

import stubs.print.PrintServerClient;

/**
 * The driver profiles of the Driver Store that serves the print server at serverAddress.
 */
public class Profile {
	private final String serverAddress;

	public Profile(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * The profiles for one operating system; their resource URIs are ipps:// ones when secure is
	 * set, else https://.
	 */
	public List<DriverProfile> getDriverProfiles(boolean secure, ResourceOSType osType) throws iPrintException {
		return new ArrayList<>(Arrays.asList(PrintServerClient.callHost(serverAddress, "Profile.getDriverProfiles",
				DriverProfile[].class, "secure", secure, "osType", osType)));
	}

	/** The "{name}_{cpu}" part of a repository name such as "driver_mac-os-x_noarch_en". */
	public static String getOsType(String repositoryName) throws iPrintException {
		String[] parts = repositoryName.split("_");
		if (parts.length != 4 || !parts[0].equals("driver")) {
			throw new iPrintException(33554438, "Invalid osType input: " + repositoryName);
		}
		return parts[1] + "_" + parts[2];
	}
}
