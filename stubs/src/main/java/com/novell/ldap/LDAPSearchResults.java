/*
 * Stand-in for the maker's LDAP client library (com.novell.ldap): only the members the services call.
 */
package com.novell.ldap;

import java.util.Iterator;

import com.unboundid.ldap.sdk.SearchResultEntry;

public class LDAPSearchResults {
	private final Iterator<SearchResultEntry> entries;

	LDAPSearchResults(Iterator<SearchResultEntry> entries) {
		this.entries = entries;
	}

	public boolean hasMore() {
		return entries.hasNext();
	}

	public LDAPEntry next() throws LDAPException {
		if (!entries.hasNext()) {
			throw new LDAPException("No more search results", 0, null);
		}
		return new LDAPEntry(entries.next());
	}
}
