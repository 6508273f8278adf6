/*
 * Feeds a fresh predicate to stream filters over small fixtures and compares the names or ids that
 * survive, in encounter order. Filters given together must all hold, while the patterns inside one
 * filter are alternatives.
 */
package com.norberen.service.iprint.management.admin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norberen.service.iprint.management.admin.ipp.JobInfoEx;
import com.norberen.service.iprint.management.request.dto.AdvancedFilterRequest;
import com.norberen.service.iprint.management.response.dto.iPrintPrinter;
import com.novell.service.iPrint.shared.JobInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The filters of the printer and job lists, and the pages (PaginationHelper) they are cut into.
 */
class PredicateBuilderTest {

	private static AdvancedFilterRequest.Filter filter(String filterBy, String... patterns) {
		AdvancedFilterRequest.Filter filter = new AdvancedFilterRequest.Filter();
		filter.setFilterBy(filterBy);
		filter.setPatterns(Arrays.asList(patterns));
		return filter;
	}

	private static iPrintPrinter printer(String name, String location, boolean walkup, boolean secure, String... tags) {
		iPrintPrinter printer = new iPrintPrinter(name, "idle");
		printer.setLocation(location);
		printer.setWalkupEnabled(walkup);
		printer.setSecure(secure);
		printer.setTags(Set.of(tags));
		return printer;
	}

	private static final List<iPrintPrinter> PRINTERS = List.of(printer("Lab-Printer", "Floor 1", false, true, "Color"),
			printer("Office", null, false, false), printer("Walkup-1", "Floor 2", true, true, "mono"));

	private static List<String> names(AdvancedFilterRequest.Filter... filters) {
		return PRINTERS.stream().filter(PredicateBuilder.create().buildPrinterPredicate(List.of(filters)))
				.map(iPrintPrinter::getName).toList();
	}

	@Test
	void printerFiltersMatchAllTogether() {
		// Name matching is partial and ignores case, so LAB finds Lab-Printer.
		assertEquals(List.of("Lab-Printer"), names(filter("name", "LAB")));
		// An empty location pattern matches only the null location, not every location as a
		// substring test would.
		assertEquals(List.of("Office"), names(filter("location", "")));
		assertEquals(List.of("Lab-Printer", "Office"), names(filter("type", "physical")));
		// Separate filters are ANDed: walkup type and secure true leave Walkup-1 alone.
		assertEquals(List.of("Walkup-1"), names(filter("type", "walkup"), filter("secure", "true")));
		// Tag patterns are alternatives and ignore case, so color and MONO each hit one printer.
		assertEquals(List.of("Lab-Printer", "Walkup-1"), names(filter("tags", "color", "MONO")));
		// Secure compares case-sensitively: TRUE matches nothing, though true matched above.
		assertEquals(List.of(), names(filter("secure", "TRUE")));
		// An unknown filter name rejects every printer instead of being ignored.
		assertEquals(List.of(), names(filter("colour", "x")));
		assertEquals(3, PRINTERS.stream().filter(PredicateBuilder.create().buildPrinterPredicate(null)).count());
	}

	@Test
	void jobFiltersMatchNumbersExactlyAndOwnersInPart() {
		List<JobInfoEx> jobs = List.of(new JobInfoEx(new JobInfo(1, 0, 12, 10, 3, "report", "alice")),
				new JobInfoEx(new JobInfo(1, 0, 13, 10, 9, "memo", "bob")));
		// The pattern x neither throws nor matches, and 3 matches job 12 exactly.
		assertEquals(List.of(12), jobs.stream().filter(PredicateBuilder.create().buildJobPredicate(
				List.of(filter("status", "3", "x")))).map(JobInfoEx::getId).toList());
		// OB finds bob in part and regardless of case, and jobId 13 must hold as well.
		assertEquals(List.of(13), jobs.stream().filter(PredicateBuilder.create().buildJobPredicate(
				List.of(filter("owner", "OB"), filter("jobId", "13")))).map(JobInfoEx::getId).toList());
	}

	@Test
	void pagesSpanSeveralPagesFromTheCurrentOne() {
		List<Integer> items = List.of(0, 1, 2, 3, 4, 5, 6);
		AdvancedFilterRequest request = new AdvancedFilterRequest();
		request.setItemsPerPage(2);
		request.setCurrentPage(1);
		request.setNumberOfPages(2);
		// Pages count from zero: start 1 × 2 = 2 and length 2 pages × 2 = 4, giving items 2 to 5;
		// page 3 below starts at 6 and is cut to the one remaining item.
		assertEquals(List.of(2, 3, 4, 5), PaginationHelper.paginate(items, request));
		request.setCurrentPage(3);
		assertEquals(List.of(6), PaginationHelper.paginate(items, request));
		request.setCurrentPage(4);
		// Page 4 starts past the seven items and yields an empty list rather than an exception.
		assertEquals(List.of(), PaginationHelper.paginate(items, request));
	}
}
