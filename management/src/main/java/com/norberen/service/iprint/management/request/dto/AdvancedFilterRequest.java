package com.norberen.service.iprint.management.request.dto;

import java.util.List;

/**
 * Filters and a page window for a list: the entries matching every filter, from page
 * currentPage (zero-based) for numberOfPages pages of itemsPerPage entries.
 */
public class AdvancedFilterRequest {
	private String psmFQDN;
	private int currentPage;
	private int itemsPerPage;
	private int numberOfPages;
	private AdvancedFiltersInfo advancedFiltersInfo;

	public String getPsmFQDN() {
		return psmFQDN;
	}

	public void setPsmFQDN(String psmFQDN) {
		this.psmFQDN = psmFQDN;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getItemsPerPage() {
		return itemsPerPage;
	}

	public void setItemsPerPage(int itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	public AdvancedFiltersInfo getAdvancedFiltersInfo() {
		return advancedFiltersInfo;
	}

	public void setAdvancedFiltersInfo(AdvancedFiltersInfo advancedFiltersInfo) {
		this.advancedFiltersInfo = advancedFiltersInfo;
	}

	public static class AdvancedFiltersInfo {
		private List<Filter> filters;

		public List<Filter> getFilters() {
			return filters;
		}

		public void setFilters(List<Filter> filters) {
			this.filters = filters;
		}
	}

	/**
	 * One filter: the field to match (filterBy) and the values that match it.
	 */
	public static class Filter {
		private String filterBy;
		private List<String> patterns;

		public String getFilterBy() {
			return filterBy;
		}

		public void setFilterBy(String filterBy) {
			this.filterBy = filterBy;
		}

		public List<String> getPatterns() {
			return patterns;
		}

		public void setPatterns(List<String> patterns) {
			this.patterns = patterns;
		}
	}
}
