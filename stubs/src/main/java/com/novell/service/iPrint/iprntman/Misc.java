/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.iprntman;

import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import com.novell.service.iPrint.ipp.IPPAttributeGroup;
import com.novell.service.iPrint.ipp.IPPClientConfig;
import com.novell.service.iPrint.shared.iPrintAttrSetUtil;

public class Misc {
	/** The User-Agent the management service's IPP requests carry. */
	public static final String iprintMgmtSvcUserAgent = "iPrint-mgmt-svc";

	/** Driver repository name to the platform name printers list their drivers under. */
	@SuppressWarnings("rawtypes")
	public static final Map repoToPlatformMap = Map.of(
			"driver_mac-os-x_noarch_en", "mac",
			"driver_windows_x64_en", "windows");

	private static final IPPClientConfig clientConfig = new IPPClientConfig();

	private Misc() {
	}

	public static IPPClientConfig getIPPClientConfig() {
		return clientConfig;
	}

	public static IPPAttributeGroup convertAttrSet(Attributes attrSet) throws NamingException {
		return new iPrintAttrSetUtil(attrSet).getAttrGroup();
	}
}
