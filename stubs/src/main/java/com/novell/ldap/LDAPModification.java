/*
 * Stand-in for the maker's LDAP client library (com.novell.ldap): only the members the services call.
 */
package com.novell.ldap;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

public class LDAPModification {
	public static final int ADD = 0;
	public static final int REPLACE = 2;

	private final int op;
	private final LDAPAttribute attribute;

	public LDAPModification(int op, LDAPAttribute attribute) {
		this.op = op;
		this.attribute = attribute;
	}

	Modification toModification() {
		return new Modification(ModificationType.valueOf(op), attribute.getName(),
				attribute.toAttribute().getValues());
	}
}
