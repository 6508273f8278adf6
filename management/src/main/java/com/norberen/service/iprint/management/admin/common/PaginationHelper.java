/*
 * Cuts a list down to the requested page window, and returns an empty list for null or empty
 * input.
 */
package com.norberen.service.iprint.management.admin.common;

import com.norberen.service.iprint.management.request.dto.AdvancedFilterRequest;

import java.util.Collections;
import java.util.List;

public class PaginationHelper {

	public static <T> List<T> paginate(List<T> list, AdvancedFilterRequest advancedFilterRequest) {
		if (list == null || list.isEmpty()) {
			return Collections.emptyList();
		}
		// currentPage counts from zero and the window spans numberOfPages pages. For example, page
		// 2, 10 per page and 3 pages gives indices 20 to 49, cut at the list size.
		int totalEntries = advancedFilterRequest.getNumberOfPages() * advancedFilterRequest.getItemsPerPage();
		int start = advancedFilterRequest.getCurrentPage() * advancedFilterRequest.getItemsPerPage();
		int end = Math.min(start + totalEntries, list.size());
		return (start >= list.size()) ? List.of() : list.subList(start, end);
	}

}
