/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. Operations go to the stand-in print server through
 * stubs.print.PrintServerClient.
 */
package com.novell.service.iPrint.ipp;

import java.util.ArrayList;
import java.util.List;

/**
 * A named IPP attribute and its values, read in order with hasNext() and next().
 */
public class IPPAttribute {
	private String name;
	private List<IPPValue> values = new ArrayList<>();
	private transient int next;

	private IPPAttribute() {
	}

	IPPAttribute(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addAttributeValue(IPPValue value) {
		values.add(value);
	}

	public int size() {
		return values.size();
	}

	public boolean hasNext() {
		return next < values.size();
	}

	public IPPValue next() {
		return values.get(next++);
	}
}
