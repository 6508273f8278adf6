/*
 * Runs one LDAP search and exposes its results through a lazily started iterator that fetches
 * further pages with the paged-results control. iterator() opens the context and issues the first
 * search. hasMore() detects the end of a page, reads the cookie and sets the request control for
 * the next page. next() then re-issues the same search when a new page is pending. Once hasNext
 * returns false, the enumeration and the context are closed.
 */
package com.norberen.service.iprint.auth.sync.ldap;

import com.norberen.service.iprint.auth.common.util.Validator;

import java.io.IOException;
import java.util.Iterator;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;

/**
 * LdapSearch implementation
 */
public class LdapSearch extends LdapAccess implements Iterable {
    //resources
    private SearchInfo searchInfo;
    /**
     * Under SearchControls rules, a null array returns all attributes.
     */
    private String[] attributesToRead;

    LdapContext ctx = null;
    SearchControls searchControl = null;
    NamingEnumeration pageResults = null;
    /**
     * Cookie for the page to request next. A non-empty cookie together with pullNextPage means a
     * new search must be issued before reading further.
     */
    private byte[] nextPageCookie = null;
    /**
     * hasMore sets this when another page exists; next clears it once that page's search has been
     * issued.
     */
    private boolean pullNextPage = false;
    private Iterator iterator;

    /**
     * Paging is enabled through configure. The search filter must not be null, or construction
     * fails.
     */
    protected LdapSearch(LdapAccessInfo ldapAccessInfo, SearchInfo searchInfo, String[] attributesToRead) {
        super.configure(ldapAccessInfo);
        if (Validator.isNull(searchInfo.getFilterWithoutCRLF())) {
            throw new NullPointerException("LdapSearch(): filter can not be null/empty");
        }
        this.searchInfo = searchInfo;
        this.attributesToRead = attributesToRead;
    }

    /**
     * Execute search
     *
     * @throws javax.naming.NamingException
     */
    public void search() throws NamingException {
        ctx = getLdapContext();
        int scope = searchInfo.isSearchSubtree() ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE;
        // Count and time limits of 0 mean no limit. Entries come back without bound objects, and
        // aliases are not dereferenced.
        searchControl = new SearchControls(scope, 0, 0, attributesToRead, false, false);
        // The paging control must be on the context before the first search, or the first page is
        // not paged.
        activateLdapPageResults(ctx);
        pageResults = getNextPageResults();
    }

    private NamingEnumeration getNextPageResults() throws NamingException {
        // Base, filter and controls are the same each time; which page comes back depends only on
        // the request controls set on ctx.
        return ctx.search(getCompositeName(searchInfo.getBaseDn()), searchInfo.getFilterWithoutCRLF(), searchControl);
    }

    /**
     * Sets controls only when a cookie is present, and wraps any failure other than
     * NamingException in a RuntimeException.
     */
    private void prepareNextPage(LdapContext ldapContext) throws NamingException {
        try {
            // Re-activate paged results
            byte[] cookie = nextPageCookie;
            if (cookie != null) {
                ldapContext.setRequestControls(new Control[]{
                    new PagedResultsControl(m_pageSize, cookie, true)
                });
            }
        } catch (NamingException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private boolean hasMore() throws NamingException {
        boolean hasMore = false;

        try {
            // While a page is pending, return true without touching the closed enumeration, so
            // repeated hasNext calls do not lose the cookie.
            if (nextPageCookie != null && nextPageCookie.length != 0 && pullNextPage) {
                return true;
            }

            hasMore = hasMore(pageResults, true);
            if (!hasMore) {
                // The enumeration is closed before the cookie is read. The request control
                // carrying that cookie is then placed on ctx, ready for the search that next()
                // issues.
                closePageResults();
                nextPageCookie = getPageCookie(ctx);

                try {
                    // Re-activate paged results
                    PagedResultsControl prCtrl = new PagedResultsControl(m_pageSize, nextPageCookie, true);
                    ctx.setRequestControls(new Control[]{prCtrl});
                } catch (IOException ex) {
                    nextPageCookie = null;
                    logger.error("Call to PagedResultsControl() threw an exception: ", ex);
                }

                // An empty cookie (the last page) or a null cookie leaves hasMore false, which
                // ends iteration.
                if (nextPageCookie != null && nextPageCookie.length != 0) {
                    pullNextPage = true;
                    hasMore = true;
                }
            }
            return hasMore;
        } catch (PartialResultException ex) {
            logger.error("PartialResultException in hasMore(): " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * @return java.lang.String
     * @param sr javax.naming.directory.SearchResult
     */
    public String getDn(SearchResult sr) throws NamingException {
        // Works only while ctx is open, that is, before iteration has finished and closed it.
        return getDistinguishedName(ctx, sr);
    }

    private void closePageResults() throws NamingException {
        if (pageResults != null) {
            pageResults.close();
            pageResults = null;
        }
    }

    /**
     * hasNext calls this automatically when it returns false. A failure while closing is logged,
     * not thrown.
     */
    public void close() {
        try {
            closePageResults();
            closeLdapContext(ctx);
        } catch (NamingException ex) {
            logger.error("Closing search context threw an exception: ", ex);
        }
    }

    @Override
    public Iterator iterator() {
        // The search runs only once. Later calls return the same iterator, so the results cannot
        // be walked a second time.
        if (iterator == null) {
            try {
                search();
                iterator = new SearchResultIterator();
            } catch (NamingException ex) {
                throw new RuntimeException(ex);
            }
        }
        return iterator;
    }

    class SearchResultIterator implements Iterator<SearchResult> {

        @Override
        public boolean hasNext() {
            boolean hasMore = false;
            try {
                hasMore = LdapSearch.this.hasMore();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            } finally {
                // Because this is in finally, the search is also closed when hasMore threw, since
                // hasMore is still false at that point.
                if (!hasMore) {
                    LdapSearch.this.close();
                }
            }
            return hasMore;
        }

        @Override
        public SearchResult next() {
            SearchResult searchResult = null;
            try {
                if (hasNext()) {
                    // A pending page is fetched by closing the old enumeration, re-running the
                    // search with the controls armed by hasMore, and resetting the paging state.
                    if (LdapSearch.this.pullNextPage) {
                        LdapSearch.this.closePageResults();
                        LdapSearch.this.pageResults = getNextPageResults();
                        LdapSearch.this.pullNextPage = false;
                        LdapSearch.this.nextPageCookie = null;
                        LdapSearch.this.currentPageResultCount = 0;
                    }
                    // If the new page's enumeration is empty, null is returned.
                    if (LdapSearch.this.hasMore(LdapSearch.this.pageResults, true)) {
                        searchResult = (SearchResult) LdapSearch.this.pageResults.next();
                    }
                    // The count feeds only the END-OF-PAGE log and grows by one for each call made
                    // while results remain.
                    LdapSearch.this.currentPageResultCount++;
                }
                return searchResult;
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Removal is not supported; the call does nothing.
         */
        @Override
        public void remove() {

        }

    }
}
