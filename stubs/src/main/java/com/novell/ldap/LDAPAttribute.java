/*
 * Stand-in for the maker's LDAP client library (com.novell.ldap): only the members the services call.
 */
package com.novell.ldap;

import com.unboundid.ldap.sdk.Attribute;

public class LDAPAttribute {
	private Attribute attribute;

	public LDAPAttribute(String name, String value) {
		this(new Attribute(name, value));
	}

	LDAPAttribute(Attribute attribute) {
		this.attribute = attribute;
	}

	public void addValue(String value) {
		attribute = Attribute.mergeAttributes(attribute, new Attribute(attribute.getName(), value));
	}

	public String getName() {
		return attribute.getName();
	}

	/**
	 * The first value, or null when the attribute has none.
	 */
	public String getStringValue() {
		return attribute.getValue();
	}

	Attribute toAttribute() {
		return attribute;
	}
}
