/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.novell.service.iPrint.infrastructure.credStore.Credential;
import com.novell.service.iPrint.infrastructure.credStore.CredentialStore;
import com.novell.service.iPrint.ipp.IPPIDSResource;

import java.net.URI;

/**
 * A driver resource of a Driver Store repository. driverType is "printer-driver" or, for a Mac
 * driver package, "dmg".
 */
public class PrinterDriverInfo {
	private ResourceOSType resourceOS;
	private String resourceURI;
	private String driverName;
	private String driverType;
	private String pdeName;
	private int size;
	private String version;

	private PrinterDriverInfo() {
	}

	public PrinterDriverInfo(ResourceOSType resourceOS, String resourceURI, String driverName, String driverType,
			String pdeName) {
		this.resourceOS = resourceOS;
		this.resourceURI = resourceURI;
		this.driverName = driverName;
		this.driverType = driverType;
		this.pdeName = pdeName;
	}

	public ResourceOSType getResourceOS() {
		return resourceOS;
	}

	public String getResourceURI() {
		return resourceURI;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getDriverType() {
		return driverType;
	}

	public String getPdeName() {
		return pdeName;
	}

	public int getSize() {
		return size;
	}

	public String getVersion() {
		return version;
	}

	/** The resource itself, read with the credentials stored for its server. */
	@JsonIgnore
	public IPPIDSResource getDriverResource() {
		Credential credential = CredentialStore.CREDENTIALSTORE.getCredentials(URI.create(resourceURI).getHost());
		return credential == null ? new IPPIDSResource(resourceURI, null, null, null)
				: new IPPIDSResource(resourceURI, credential.getUserName(), credential.getPassword(),
						credential.getTreeName());
	}
}
