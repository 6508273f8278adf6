/*
 * Static helpers that reach LDAP two ways: LDAPConnection objects bound with given credentials,
 * and JNDI LdapContext objects used for searches and user binds. findUserDN ties the JNDI side
 * together by opening a proxy context, searching the whole tree for a uid match, building and
 * escaping the entry's DN, and closing everything. Connection helpers disconnect a half-opened
 * connection before rethrowing. The close helpers swallow errors so they can sit in finally
 * blocks. Separate helpers escape text for filters and DNs.
 */
package com.norberen.service.iprint.auth.common.ldap;

import com.norberen.service.iprint.auth.common.GlobalSettings;
import com.norberen.service.iprint.auth.common.ssl.CustomLdapSslSocketFactory;
import com.norberen.service.iprint.auth.common.util.Validator;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSESecureSocketFactory;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.support.LdapUtils;

public class LdapHelper {

	private static Logger log = LoggerFactory.getLogger(LdapHelper.class);
	public static int LDAP_VERSION = 3;
	public static final String LDAP_SEARCH_BASE_ROOT = "";
	public static final String ATTR_OBJECT_CLASS = "objectClass";

	public static String FOREIGN_LDAP_GUID_ATTR = "businessCategory";
	public static String LOCAL_CN = "cn";
	public static String FOREIGN_DN = "foreignDn";
	public static String FIRST_NAME = "givenName";
	public static String LAST_NAME = "sn";
	public static String FULL_NAME = "fullName";
	public static String EMAIL_ADDRESS = "mail";
	public final static String UID_ATTRIBUTE = "uid";
	/**
	 * Lower-case prefix that findUserDN compares against the lower-cased input to recognise a name
	 * that is already a DN.
	 */
	public final static String CN = "cn=";

	public static LDAPConnection getLdapConnection(LdapConfig ldapConfig) throws LDAPException {
		try {
			HashMap<String, String> localCred = new HashMap<>();
			localCred.put(Constants.USERNAME, ldapConfig.getProxyUser());
			localCred.put(Constants.PASSWORD, ldapConfig.getProxyPassword());
			// Uses the config's host, port and secure flag, with the proxy user and password as
			// the bind credentials.
			return getLdapConnection(ldapConfig.getHost(), ldapConfig.getPort(), localCred,
					ldapConfig.isSecure());
		} catch (LDAPException ex) {
			throw ex;
		}
	}

	public static LDAPConnection getLdapConnection(String host, int port, HashMap<String, String> credentials,
			boolean secure) throws LDAPException {
		try {
			LDAPConnection tempLdapConnection = null;

			if (secure) {
				tempLdapConnection = getSecureLdapConnection(host, port, credentials);
			} else {
				try {
					tempLdapConnection = new LDAPConnection();
					tempLdapConnection.connect(host, port);
					tempLdapConnection.bind(LDAP_VERSION, credentials.get(Constants.USERNAME),
							credentials.get(Constants.PASSWORD).getBytes());
				} catch (LDAPException ex) {
					// When the plain connection is refused or the server demands confidentiality,
					// it retries over TLS on the default secure port 636, not on the port given;
					// any other error disconnects and propagates.
					if (ex.getResultCode() == LDAPException.CONFIDENTIALITY_REQUIRED
							|| ex.getResultCode() == LDAPException.CONNECT_ERROR) {
						log.debug(
								"getLdapConnection(): [LDAPException.CONFIDENTIALITY_REQUIRED]. Connecting with SSL");
						tempLdapConnection.disconnect();
						tempLdapConnection = getSecureLdapConnection(host, LdapConfig.getDefaultLdapSecurePort(),
								credentials);
					} else {
						log.debug("getLdapConnection(): Exception occurred: ", ex);
						disconnect(tempLdapConnection);
						throw ex;
					}
				}
			}

			return tempLdapConnection;
		} catch (Exception ex) {
			throw ex;
		}
	}

	public static LDAPConnection getSecureLdapConnection(String host, int port, HashMap<String, String> credentials) throws LDAPException {
		LDAPConnection tempLdapConnection = null;
		try {
			// Wraps the custom SSL socket factory so the LDAP library uses it for the TLS
			// handshake.
			SSLSocketFactory sslSocketFactory = CustomLdapSslSocketFactory.getDefault();
			LDAPJSSESecureSocketFactory socketFactory = new LDAPJSSESecureSocketFactory(sslSocketFactory);
			tempLdapConnection = new LDAPConnection(socketFactory);
			tempLdapConnection.connect(host, port);
			tempLdapConnection.bind(LDAP_VERSION, credentials.get(Constants.USERNAME),
					credentials.get(Constants.PASSWORD).getBytes());
			return tempLdapConnection;
		} catch (Exception ex) {
			log.debug("getSecureLdapConnection(): Exception occured: ", ex);
			// Drops a connection that connected but failed to bind, so its socket is not left
			// open.
			disconnect(tempLdapConnection);
			throw ex;
		}
	}

	/**
	 * Null-safe and silent so error paths can call it without masking the exception they are about
	 * to rethrow.
	 */
	public static void disconnect(LDAPConnection connection) {
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (Exception e) {
			}
		}
	}

	public static LdapContext getLdapContext(String url, String principal, String credentials) throws NamingException {
		@SuppressWarnings("rawtypes")
		Hashtable env = new Hashtable();
		// Asks JNDI to return ObjectGUID and GUID values as byte arrays instead of strings.
		env.put("java.naming.ldap.attributes.binary", "ObjectGUID GUID");
		return getLdapContext(url, principal, credentials, env);
	}

	public static LdapContext getLdapContext(String ldapUrl, String principal, String credentials,
			@SuppressWarnings("rawtypes") Hashtable env) throws NamingException {

		if (env == null) {
			env = new Hashtable();
		}

		// Writes into the caller's table, so a passed-in env is changed by this call.
		env.put(Context.PROVIDER_URL, ldapUrl);
		// Principal and password are set only when Validator.isNull rejects neither; otherwise the
		// context is created without a bind identity.
		if (!Validator.isNull(principal) && !Validator.isNull(credentials)) {
			env.put(Context.SECURITY_PRINCIPAL, principal);
			env.put(Context.SECURITY_CREDENTIALS, credentials);
		}

		boolean useSSL = false;

		if (ldapUrl.startsWith("ldaps://")) {
			useSSL = true;
		}

		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

		String authType = "simple";
		env.put(Context.SECURITY_AUTHENTICATION, authType);
		env.put("com.sun.jndi.ldap.connect.timeout", Constants.LDAP_CONNECT_TIMEOUT);
		// The connect timeout is fixed at one minute; the read timeout comes from GlobalSettings.
		env.put("com.sun.jndi.ldap.read.timeout", GlobalSettings.getLdapContextReadTimeout());

		if (useSSL) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
			// JNDI builds its sockets through the named class, so every ldaps context uses the
			// custom factory.
			String socketFactory = CustomLdapSslSocketFactory.class.getCanonicalName();
			if (!Validator.isNull(socketFactory)) {
				env.put("java.naming.ldap.factory.socket", socketFactory);
			}
		}

		LdapContext ctx = null;
		try {
			// Creating the context performs the simple bind, so wrong credentials fail here with a
			// NamingException.
			ctx = new InitialLdapContext(env, null);
		} catch (Throwable t) {
			LdapUtils.closeContext(ctx);
			throw t;
		}

		return ctx;
	}

	public static void closeLdapContext(DirContext context) {
		if (context != null) {
			try {
				context.close();
			} catch (NamingException ex) {
				log.debug("Exception while closing the LdapContext");
			}
		}
	}

	/**
	 * Count and time limits of 0 mean no limit; a null attribute list returns every attribute, and
	 * entries come back without objects and without dereferencing links.
	 */
	public static SearchControls getSimpleSearchControls(int scope, String[] attributesToRead) {
		return new SearchControls(scope, 0, 0, attributesToRead, false, false);
	}

	public static void closeNamingEnumeration(NamingEnumeration resultEnum) {
		try {
			if (resultEnum != null) {
				resultEnum.close();
			}
		} catch (NamingException ex) {
			log.debug("Exception while closing the NamingEnumeration");
		}
	}

	/**
	 * Returns DN with the object name and the specified context base name.
	 */
	public static String getDistinguishedName(LdapContext ctx, SearchResult sr) throws NamingException {

		// For flat directories, this is simply the name, for deep directories, the
		// dn is relative to the search base
		String objectName = sr.getNameInNamespace();
		String dn;

		// Remove leading and trailing whitespace
		String relativeName = objectName.trim();

		// Only add context base for relative names
		if (sr.isRelative() && !"".equals(ctx.getNameInNamespace())) {
			if (!"".equals(relativeName)) {
				// Avoid extra comma when searching for directory root
				dn = relativeName + "," + ctx.getNameInNamespace().trim();
			} else {
				dn = ctx.getNameInNamespace().trim();
			}
		} else {
			dn = relativeName;
		}

		// Example: relative "uid=ann" under context "o=org" becomes "uid=ann,o=org", then is
		// re-rendered by getEscapeDn.
		dn = getEscapeDn(dn);

		return dn;
	}

	/**
	 * Parsing and rebuilding from the RDNs makes LdapName write each value in its own escaped
	 * form; a DN that cannot be parsed surfaces as a RuntimeException wrapping the parse error.
	 */
	public static String getEscapeDn(String dn) {
		try {
			LdapName name = new LdapName(dn);
			LdapName escName = new LdapName(name.getRdns()); // parse again to escape
			return escName.toString();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Escapes (, ), * and the backslash as \28, \29, \2A and \5c, and copies every other character
	 * unchanged.
	 */
	public static String escapeLdapFilter(String dn) {

		StringBuffer escapedDn = new StringBuffer();
		char letter;
		for (int index = 0; index < dn.length(); index++) {
			letter = dn.charAt(index);
			switch (letter) {
			case '(':
				escapedDn.append("\\28");
				break;
			case ')':
				escapedDn.append("\\29");
				break;
			case '*':
				escapedDn.append("\\2A");
				break;
			case '\\':
				escapedDn.append("\\5c");
				// A backslash directly followed by a comma becomes \5c\2c and the comma is
				// consumed, so "a\,b" yields "a\5c\2cb"; other commas pass through as they are.
				if (index + 1 < dn.length() && dn.charAt(index + 1) == ',') {
					escapedDn.append("\\2c");
					index++;
				}
				break;
			default:
				escapedDn.append(letter);
				break;
			}
		}
		return escapedDn.toString();
	}

	public static String findUserDN(LdapConfig ldapConfig, String user) throws NamingException {

		// An empty string is rejected with the same NullPointerException as null.
		if (user == null || user.isEmpty()) {
			throw new NullPointerException("Username is empty");
		}

		// Anything starting with cn=, in any letter case, is returned as-is without checking that
		// it exists.
		if (user.toLowerCase().startsWith(CN)) { // userDN found
			return user;
		}

		LdapContext ctx = null;
		NamingEnumeration<SearchResult> resultsEnum = null;
		try {
			// The search binds as the proxy account, not as the user being looked up.
			ctx = LdapHelper.getLdapContext(ldapConfig.getUrl(), ldapConfig.getProxyUser(), ldapConfig.getProxyPassword());
			@SuppressWarnings("deprecation")
			EqualsFilter userFilter = new EqualsFilter(UID_ATTRIBUTE, user);
			String searchFilter = userFilter.toString();
			SearchControls searchControl = getSimpleSearchControls(SearchControls.SUBTREE_SCOPE, null);
			// Searches the whole tree under the context root and uses only the first result, so
			// duplicate uids resolve to whichever entry the server returns first.
			resultsEnum = ctx.search(LDAP_SEARCH_BASE_ROOT, searchFilter, searchControl);
			if (resultsEnum != null && resultsEnum.hasMore()) {
				SearchResult sr = resultsEnum.next();
				return getDistinguishedName(ctx, sr);
			} else {
				throw new NameNotFoundException("User Not found");
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Runs on success and on every exception, so neither the enumeration nor the context
			// is left open.
			LdapHelper.closeNamingEnumeration(resultsEnum);
			LdapHelper.closeLdapContext(ctx);
		}
	}
}
