/*
 * Stand-in for the print server SDK (com.novell.service.iPrint), which is not used here: only the
 * members the management service calls. The object store reads and writes the directory for real,
 * over LDAPS with the UnboundID LDAP SDK, on the port of the directory stand-in.
 */
package com.novell.service.iPrint.infrastructure.objectStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SearchResult;
import javax.net.ssl.SSLHandshakeException;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.SSLUtil;

import stubs.ldap.DirectoryStandIn;

/**
 * The directory on server, bound as user (each operation on a connection of its own). Failures are
 * ObjectStoreExceptions whose cause is the javax.naming exception for the LDAP result (its text
 * names that exception).
 */
public class LDAPObjectStore {
	private final String server;
	private final String user;
	private final String password;

	/** Checks that server answers and takes the credentials. */
	public LDAPObjectStore(String server, String base, String user, String password)
			throws LDAPCertException, ObjectStoreException {
		this.server = server;
		this.user = user;
		this.password = password;
		open().close();
	}

	private LDAPConnection open() throws LDAPCertException, ObjectStoreException {
		LDAPConnection connection = null;
		try {
			connection = new LDAPConnection(new SSLUtil().createSSLSocketFactory(), server,
					DirectoryStandIn.LDAPS_PORT);
			connection.bind(user, password);
			return connection;
		} catch (LDAPException ex) {
			if (connection != null) {
				connection.close();
			}
			if (ex.getCause() instanceof SSLHandshakeException) {
				throw new LDAPCertException("The certificate of " + server + " is not trusted", ex);
			}
			throw failure(ex);
		} catch (Exception ex) {
			throw new ObjectStoreException("Cannot connect to " + server + ": " + ex, ex);
		}
	}

	public Attributes getAttributes(String dn, String[] attributeIds) throws LDAPCertException, ObjectStoreException {
		try (LDAPConnection connection = open()) {
			SearchResultEntry entry = connection.getEntry(dn, attributeIds);
			if (entry == null) {
				throw failure(new LDAPException(ResultCode.NO_SUCH_OBJECT, "No such object: " + dn));
			}
			return attributesOf(entry);
		} catch (LDAPException ex) {
			throw failure(ex);
		}
	}

	/** Replaces the values of each attribute given; one without values is removed. */
	public void modifyAttributes(String dn, Attributes attributes) throws LDAPCertException, ObjectStoreException {
		modify(dn, ModificationType.REPLACE, attributes);
	}

	public void addAttributes(String dn, Attributes attributes) throws LDAPCertException, ObjectStoreException {
		modify(dn, ModificationType.ADD, attributes);
	}

	public void removeAttributes(String dn, Attributes attributes) throws LDAPCertException, ObjectStoreException {
		modify(dn, ModificationType.DELETE, attributes);
	}

	/**
	 * The entries under base (the whole directory for "") whose attribute has value; each result is
	 * named by its full DN.
	 */
	public Enumeration<SearchResult> search(String base, String attribute, String value)
			throws LDAPCertException, ObjectStoreException {
		try (LDAPConnection connection = open()) {
			List<SearchResult> results = new ArrayList<>();
			for (SearchResultEntry entry : connection.search(base, SearchScope.SUB,
					Filter.createEqualityFilter(attribute, value)).getSearchEntries()) {
				results.add(new SearchResult(entry.getDN(), null, attributesOf(entry), false));
			}
			return Collections.enumeration(results);
		} catch (LDAPException ex) {
			throw failure(ex);
		}
	}

	private void modify(String dn, ModificationType type, Attributes attributes)
			throws LDAPCertException, ObjectStoreException {
		try (LDAPConnection connection = open()) {
			List<Modification> modifications = new ArrayList<>();
			NamingEnumeration<? extends Attribute> all = attributes.getAll();
			while (all.hasMore()) {
				Attribute attribute = all.next();
				String[] values = new String[attribute.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = String.valueOf(attribute.get(i));
				}
				modifications.add(new Modification(type, attribute.getID(), values));
			}
			connection.modify(dn, modifications);
		} catch (LDAPException ex) {
			throw failure(ex);
		} catch (NamingException ex) {
			throw new ObjectStoreException(ex.toString(), ex);
		}
	}

	private static Attributes attributesOf(SearchResultEntry entry) {
		Attributes attributes = new BasicAttributes(true);
		for (com.unboundid.ldap.sdk.Attribute attribute : entry.getAttributes()) {
			BasicAttribute values = new BasicAttribute(attribute.getName());
			for (String value : attribute.getValues()) {
				values.add(value);
			}
			attributes.put(values);
		}
		return attributes;
	}

	private static ObjectStoreException failure(LDAPException ex) {
		NamingException cause;
		ResultCode code = ex.getResultCode();
		if (code == ResultCode.NO_SUCH_OBJECT) {
			cause = new NameNotFoundException(ex.getMessage());
		} else if (code == ResultCode.ENTRY_ALREADY_EXISTS) {
			cause = new NameAlreadyBoundException(ex.getMessage());
		} else if (code == ResultCode.INVALID_DN_SYNTAX) {
			cause = new InvalidNameException(ex.getMessage());
		} else if (code == ResultCode.ATTRIBUTE_OR_VALUE_EXISTS) {
			cause = new AttributeInUseException(ex.getMessage());
		} else if (code == ResultCode.NO_SUCH_ATTRIBUTE) {
			cause = new NoSuchAttributeException(ex.getMessage());
		} else if (code == ResultCode.INVALID_CREDENTIALS) {
			cause = new AuthenticationException(ex.getMessage());
		} else if (code == ResultCode.CONNECT_ERROR || code == ResultCode.SERVER_DOWN) {
			cause = new CommunicationException(ex.getMessage());
		} else {
			cause = new NamingException(ex.getMessage());
		}
		return new ObjectStoreException(cause.toString(), cause);
	}
}
