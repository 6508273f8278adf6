/*
 * Stand-in for the maker's LDAP client library (com.novell.ldap): only the members the services call.
 */
package com.novell.ldap;

import java.util.Collection;

import com.unboundid.ldap.sdk.Attribute;

public class LDAPAttributeSet {
	private final Collection<Attribute> attributes;

	LDAPAttributeSet(Collection<Attribute> attributes) {
		this.attributes = attributes;
	}

	public int size() {
		return attributes.size();
	}
}
