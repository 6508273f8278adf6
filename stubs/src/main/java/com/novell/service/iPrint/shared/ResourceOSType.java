/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.shared;

/**
 * The operating system and CPU a driver resource is for, as named in repository names
 * ("driver_{name}_{cpu}_en").
 */
public class ResourceOSType {
	public static final ResourceOSType MAC = new ResourceOSType("mac-os-x_noarch");

	private String name;
	private String cpu;

	private ResourceOSType() {
	}

	/** osType is "{name}_{cpu}", as Profile.getOsType gives it. */
	public ResourceOSType(String osType) {
		int split = osType.lastIndexOf('_');
		this.name = osType.substring(0, split);
		this.cpu = osType.substring(split + 1);
	}

	public String getName() {
		return name;
	}

	public String getCpu() {
		return cpu;
	}
}
