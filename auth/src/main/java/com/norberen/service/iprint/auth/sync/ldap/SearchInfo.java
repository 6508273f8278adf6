package com.norberen.service.iprint.auth.sync.ldap;

/**
 * One search of a directory: its base DN, its filter and whether it reaches below the base's
 * direct children.
 */
public class SearchInfo {

    private String baseDn;
    private String filter;
    private boolean searchSubtree;

    public SearchInfo(String baseDn, String filter, boolean searchSubtree) {
        this.baseDn = baseDn;
        this.filter = filter;
        this.searchSubtree = searchSubtree;
    }

    public String getBaseDn() {
        return baseDn;
    }

    /**
     * The filter with its line breaks taken out, as a filter typed over several lines has them.
     */
    public String getFilterWithoutCRLF() {
        return filter == null ? null : filter.replaceAll("[\r\n]", "");
    }

    public boolean isSearchSubtree() {
        return searchSubtree;
    }
}
