/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.ipp;

import java.util.ArrayList;
import java.util.List;

/**
 * The attributes of one IPP object (a printer, a pool, a banner, a driver resource), read in order
 * with hasNext() and next().
 */
public class IPPAttributeGroup {
	private List<IPPAttribute> attributes = new ArrayList<>();
	private transient int next;

	/**
	 * Adds an attribute without values; valueTag (the IPP value syntax) is taken from the values.
	 */
	public IPPAttribute createAttribute(byte valueTag, String name) {
		IPPAttribute attribute = new IPPAttribute(name);
		attributes.add(attribute);
		return attribute;
	}

	public IPPAttribute findAttributeInGroup(String name) {
		for (IPPAttribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	public boolean hasNext() {
		return next < attributes.size();
	}

	public IPPAttribute next() {
		return attributes.get(next++);
	}
}
