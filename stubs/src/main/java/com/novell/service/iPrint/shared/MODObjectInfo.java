/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.shared;

import javax.naming.directory.Attributes;

/**
 * A managed object (a printer agent) and its attributes.
 */
public class MODObjectInfo {
	private final String name;
	private final Attributes attributes;

	public MODObjectInfo(String name, Attributes attributes) {
		this.name = name;
		this.attributes = attributes;
	}
}
