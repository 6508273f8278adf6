/*
 * Base for LDAP access objects. It holds the connection details, opens and closes JNDI contexts
 * through LdapHelper, and supplies the paged-results and DN helpers that subclasses such as
 * LdapSearch use. A subclass calls configure first and then opens a context. It calls
 * activateLdapPageResults before its first search. After each page is fully read, it reads the
 * server's response controls with getPageCookie or reactivateLdapPageResults to set up the next
 * request. The paging flag, the page size and the per-page result count are state shared with
 * subclasses; configure resets them and subclasses update them.
 */
package com.norberen.service.iprint.auth.sync.ldap;

import com.norberen.service.iprint.auth.common.ldap.LdapHelper;
import com.norberen.service.iprint.auth.common.util.Validator;
import com.norberen.service.iprint.auth.sync.config.LdapConnectionConfig;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LdapAccess class - root class for an ldap access object
 */
public abstract class LdapAccess extends LdapModule  {

    /**
     * The logger is created per instance from the runtime class, so log lines carry the concrete
     * subclass name.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());
    private LdapAccessInfo ldapAccessInfo;

    // for page results control
    protected boolean m_enablePaging;
    /**
     * Page size placed in every PagedResultsControl that this class and LdapSearch build;
     * configure sets it to 200.
     */
    protected int m_pageSize;
    /**
     * Number of results consumed in the current page. It is read only for the END-OF-PAGE log
     * lines. LdapSearch increments it for each result and resets it to 0 when it fetches a new
     * page.
     */
    protected int currentPageResultCount;

    /**
     * Each call re-enables paging with 200-entry pages and clears the page counter, so calling it
     * again during a search resets that state.
     */
    public void configure(LdapAccessInfo ldapAccessInfo) {
        this.ldapAccessInfo = ldapAccessInfo;

        // enable paging
        m_enablePaging = true;
        m_pageSize = 200;
        currentPageResultCount = 0;
    }

    /**
     * Reads the "ldapUrl", "userName" and "passWord" entries. If any is missing or empty, a
     * NullPointerException is raised before any state changes; otherwise the work is delegated to
     * configure(LdapAccessInfo).
     */
    public void configure(Map ldapAccessDetails) {
        String url = (String) ldapAccessDetails.get("ldapUrl");
        String username = (String) ldapAccessDetails.get("userName");
        String password = (String) ldapAccessDetails.get("passWord");
        if (Validator.isEmptyString(url) || Validator.isEmptyString(username) || Validator.isEmptyString(password)) {
            throw new NullPointerException("LdapAccessDetails empty");
        }
        LdapAccessInfo ldapAccessInfo = new LdapAccessInfo(url, username, password);
        configure(ldapAccessInfo);
    }

    protected LdapAccessInfo getLdapAccessInfo() {
        return ldapAccessInfo;
    }

    /**
     * Builds connection details directly from the config rather than from the configured
     * ldapAccessInfo. When a GUID attribute is named, it is registered as binary so JNDI returns
     * it as byte[] instead of a string. For Active Directory, objectSid is appended to the
     * space-separated list, so a GUID attribute "g" gives "g objectSid".
     */
    protected LdapContext getLdapContext(LdapConnectionConfig connCfg) throws NamingException {
        LdapAccessInfo lai = new LdapAccessInfo(
                connCfg.getUrl(),
                connCfg.getPrincipal(),
                connCfg.getCredentials());
        String ldapGuidAttributeName = connCfg.getLdapGuidAttribute();
        if (ldapGuidAttributeName != null && ldapGuidAttributeName.length() > 0) {
            String attrNames = ldapGuidAttributeName;
            if (connCfg.getLdapDirType() == SyncConstants.LdapDirType.AD) {
                attrNames += " objectSid";
            }
            lai.AddEnvProperty("java.naming.ldap.attributes.binary", attrNames);
        }
        return getLdapContext(lai);
    }

    /**
     * configure must have run first; without it this throws a NamingException rather than failing
     * later with a NullPointerException.
     */
    public LdapContext getLdapContext() throws NamingException {
        if (ldapAccessInfo != null) {
            return getLdapContext(ldapAccessInfo);
        } else {
            throw new NamingException("LdapAccessInfo:ldapAccessInfo is not initialized.");
        }
    }

    /**
     * The URL and credentials go to LdapHelper as separate arguments. The environment table
     * carries only extra JNDI properties, such as the binary attribute list; an empty table is
     * replaced by a fresh one.
     */
    protected LdapContext getLdapContext(LdapAccessInfo ldapAccessInfo) throws NamingException {
        Hashtable env = ldapAccessInfo.getEnvironment();
        if (env.isEmpty()) {
            env = new Hashtable();
        }
        String url = ldapAccessInfo.getUrl();
        String userName = ldapAccessInfo.getPrincipal();
        String password = ldapAccessInfo.getCredentials();
        return LdapHelper.getLdapContext(url, userName, password, env);
    }

    void closeLdapContext(DirContext context) {
        LdapHelper.closeLdapContext(context);
    }

    /**
     * Returns the JVM-wide default verifier used by HttpsURLConnection.
     */
    HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    // support for page results control
    protected boolean hasMore(NamingEnumeration namingEnumeration, boolean throwExceptionUponError) throws NamingException {
        // A null enumeration counts as having no more results. A failure from the enumeration is
        // rethrown when throwExceptionUponError is set; otherwise it is logged and reported as
        // false, which ends iteration for the caller.
        boolean hasMore = false;
        if (namingEnumeration == null) {
            return hasMore;
        }
        try {
            hasMore = namingEnumeration.hasMore();
        } catch (Exception ex) {
            if (throwExceptionUponError) {
                throw ex;
            }
            logger.error("namingEnumeration.hasMore() threw exception: ", ex);
        }
        return hasMore;
    }

    /**
     * The control is marked critical (true), so the server must honour paging or fail the search.
     * This must run before the first search. If encoding the control throws IOException, the error
     * is only logged and the search runs without paging.
     */
    protected void activateLdapPageResults(LdapContext ldapContext) throws NamingException {
        if (m_enablePaging) {
            try {
                Control[] ctls = new Control[]{
                        new PagedResultsControl(m_pageSize, true)
                };
                ldapContext.setRequestControls(ctls);
            } catch (IOException ex) {
                logger.error("Call to new PagedResultsControl() threw an exception: ", ex);
            } catch (NamingException ex) {
                throw ex;
            }
        }
    }

    /**
     * Call this only after the page's results have been read to the end, because the paged-results
     * response control arrives when the search result completes. It returns null when no
     * paged-results response came back, an empty array when the server sent no cookie (the last
     * page), and otherwise the cookie for the next request. Any exception is logged and rethrown.
     */
    protected byte[] getPageCookie(LdapContext ldapContext) throws NamingException {
        try {
            byte[] cookie = null;
            Control[] responseControls = ldapContext.getResponseControls();
            if (responseControls != null) {
                for (Control responseControl : responseControls) {
                    if (responseControl instanceof PagedResultsResponseControl) {
                        PagedResultsResponseControl prrc = (PagedResultsResponseControl) responseControl;
                        String message = "***************** END-OF-PAGE (total : " + currentPageResultCount + ") *****************\n";
                        logger.info(message);

                        cookie = prrc.getCookie();
                        // A null cookie is turned into an empty array so that callers can tell
                        // "last page" apart from "no paging response" (null).
                        if (cookie == null) {
                            logger.info("*************** END-OF-RESULT (cookie is null) *************");
                            cookie = new byte[0];
                        }
                    } // end PagedResultsResponseControl
                } // end for
            } // end if responseControls != null
            return cookie;
        } catch (Exception ex) {
            logger.error("getPageCookie(): Exception: ", ex);
            throw ex;
        }
    }

    /**
     * Combines parseControls with re-sending a paged control that carries the returned cookie. It
     * returns null when paging is disabled or when the control could not be encoded.
     */
    protected byte[] reactivateLdapPageResults(LdapContext ldapContext) throws NamingException {
        byte[] cookie = null;
        if (m_enablePaging) {
            try {
                cookie = parseControls(ldapContext.getResponseControls());
                // Re-activate paged results
                PagedResultsControl prCtrl = new PagedResultsControl(m_pageSize, cookie, true);
                ldapContext.setRequestControls(new Control[]{prCtrl});
            } catch (IOException ex) {
                cookie = null;
                logger.error("Call to PagedResultsControl() threw an exception: ", ex);
            } catch (NamingException ex) {
                throw ex;
            }
        }
        return cookie;
    }

    /**
     * Uses the same cookie rule as getPageCookie: null when no paged response control is found, an
     * empty array when the server's cookie is null. The page totals go only to standard output.
     */
    protected byte[] parseControls(Control[] controls) throws NamingException {
        byte[] cookie = null;
        if (controls != null) {
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];

                    // getResultSize is the server's estimate of the total. When it is 0 the
                    // message falls back to the locally counted results, and then to "unknown".
                    int total = prrc.getResultSize();
                    if (total != 0) {
                        System.out.println("***************** END-OF-PAGE "
                                + "(total : " + total + ") *****************\n");
                    } else {
                        if (currentPageResultCount != 0) {
                            System.out.println("***************** END-OF-PAGE "
                                    + "(total : " + currentPageResultCount + ") *****************\n");
                        } else {
                            System.out.println("***************** END-OF-PAGE "
                                    + "(total: unknown) ***************\n");
                        }
                    }
                    cookie = prrc.getCookie();
                    if (cookie == null) {
                        System.out.println("*************** cookie is null *************");
                        cookie = new byte[0];
                    }
                }
            }
        } else {
            System.out.println("No controls were sent from the server");
        }
        return cookie;
    }

    // In order to escape '/' character, '/' should be fixed to '\/'.
    protected String fixupName(String orgDN) {
        // Example: "ou=a/b" has '/' at index 4 and becomes "ou=a\/b". The search then resumes at
        // index 6, past both the inserted backslash and the slash, so the same slash is not
        // escaped again.
        int index = 0;
        while ((index = orgDN.indexOf("/", index)) >= 0) {
            // skip past the inserted '\' and the '/' itself
            if (index == 0) {
                orgDN = "\\" + orgDN;
                index += 2;
            } else {
                orgDN = orgDN.substring(0, index) + "\\" + orgDN.substring(index);
                index += 2;
            }
        }
        return orgDN;
    }

    protected String getDistinguishedName(LdapContext ctx, SearchResult sr) throws NamingException {
        // The name comes from the search result as it was returned; the final value always passes
        // through getEscapeDn, so callers get a DN in LdapName's rendering.
        String objectName = sr.getNameInNamespace();
        String relativeName = objectName.trim();
        String dn = null;

        // if the object returned by the search is relative to the search context
        // prepend the distinguished name of the search context base. A name that already ends
        // with that base (the name in namespace is the full DN) is taken as it is.
        if (sr.isRelative() && !"".equals(ctx.getNameInNamespace())
                && !getLdapName(relativeName).startsWith(getLdapName(ctx.getNameInNamespace()))) {
            // Example: a relative name "cn=x" under a context named "o=org" gives "cn=x,o=org". An
            // empty relative name means the entry is the search base itself.
            if (!"".equals(relativeName)) {
                dn = relativeName + ',' + ctx.getNameInNamespace().trim();
            } else {
                dn = ctx.getNameInNamespace().trim();
            }
        } else {
            dn = relativeName;
        }

        dn = getEscapeDn(dn);

        return dn;
    }

    /**
     * Parses the DN and rebuilds it from its RDNs, so every value is re-rendered in LdapName's
     * escaped form. A DN that fails to parse raises a RuntimeException wrapping the parse error.
     */
    public static String getEscapeDn(String dn) {
        try {
            LdapName name = new LdapName(dn);
            LdapName escName = new LdapName(name.getRdns());
            return escName.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A null or empty DN yields an empty CompositeName, which names the context itself. Adding the
     * DN as a single component stops any '/' inside it from being read as a composite-name
     * separator, which would happen if the string were parsed.
     */
    protected CompositeName getCompositeName(String dn) {
        try {
            CompositeName name = new CompositeName();
            if (Validator.isNotEmptyString(dn)) {
                name.add(dn);
            }
            return name;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Wraps the checked parse exception in a RuntimeException so that getDistinguishedName can use
     * it inside its prefix test.
     */
    protected LdapName getLdapName(String dn) {
        try {
            return new LdapName(dn);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
