/*
 * Stand-in for the maker's LDAP client library (com.novell.ldap): only the members the services call.
 */
package com.novell.ldap;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

public class LDAPEntry {
	private final Entry entry;

	LDAPEntry(Entry entry) {
		this.entry = entry;
	}

	public String getDN() {
		return entry.getDN();
	}

	/**
	 * The named attribute, or null when the entry does not hold it.
	 */
	public LDAPAttribute getAttribute(String name) {
		Attribute attribute = entry.getAttribute(name);
		return attribute == null ? null : new LDAPAttribute(attribute);
	}

	public LDAPAttributeSet getAttributeSet() {
		return new LDAPAttributeSet(entry.getAttributes());
	}
}
