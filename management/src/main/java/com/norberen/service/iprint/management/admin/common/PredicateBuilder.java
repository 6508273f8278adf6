/*
 * Builds in-memory filters for printers and print jobs from the filterBy/patterns pairs of an
 * advanced filter request. Each filter becomes a predicate that reads the named field and tests it
 * with one of four static matchers, for text, integer, boolean or tag fields. All filters are
 * joined with and, so an item must pass every one. The switch on the key runs each time the
 * returned predicate is tested, not when it is built. The class holds no state, so every instance
 * from create() behaves the same.
 */
package com.norberen.service.iprint.management.admin.common;

import com.norberen.service.iprint.management.admin.ipp.JobInfoEx;
import com.norberen.service.iprint.management.request.dto.AdvancedFilterRequest;
import com.norberen.service.iprint.management.response.dto.iPrintPrinter;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class PredicateBuilder {

    /**
     * The switches match these keys exactly and case-sensitively. NAME serves both printers and
     * jobs, and a key a switch does not know makes that filter reject every item.
     */
    private static final String NAME = "name";
    private static final String STATE = "state";
    private static final String TYPE = "type";
    private static final String LOCATION = "location";
    private static final String IS_MOBILE_ENABLED = "mobileEnabled";
    private static final String IS_EMAIL_ENABLED = "emailEnabled";
    private static final String IS_SECURE = "secure";
    private static final String TAGS = "tags";
    private static final String IS_JOBS_ACCEPTING = "jobsAccepting";
    private static final String JOB_ID = "jobId";
    private static final String STATUS = "status";
    private static final String OWNER = "owner";
    private static final String BANNER = "banner";
    private static final String IS_AUDIT_ENABLED = "auditEnabled";
    private static final String IS_LPR_ENABLED = "lprEnabled";
    private static final String IS_AUTO_DRIVER_UPDATE_ENABLED = "autoDriverUpdateEnabled";
    private static final String IS_WEB_UPLOAD_ENABLED = "enableWebUpload";
    private static final String IS_AIR_PRINT_CAPABLE = "airPrintCapable";
    private static final String IS_USER_HOLD_ENABLED = "userHoldEnabled";
    private static final String IS_OPERATOR_HOLD_ENABLED = "operatorHoldEnabled";
    private static final String IS_DIRECT_PRINTER_ENABLED = "directPrinter";

    public static PredicateBuilder create() {
        return new PredicateBuilder();
    }


    /**
     * A null field counts as empty. A null pattern list matches only an empty field. Otherwise
     * null patterns are skipped, an empty pattern matches only an empty field, and any other
     * pattern is a case-insensitive substring test. For example, location "Floor2-East" matches
     * ["floor"] but not [""], and an empty list matches nothing.
     */
    private static boolean matchesStringField(String fieldValue, List<String> patterns) {
        if (fieldValue == null) {
            fieldValue = "";
        }
        if (patterns == null) {
            return fieldValue.isEmpty();
        }
        final String finalFieldValue = fieldValue.toLowerCase();
        return patterns.stream().anyMatch(pattern -> pattern != null && (pattern.isEmpty() ? finalFieldValue.isEmpty() : finalFieldValue.contains(pattern.toLowerCase())));
    }

    private static boolean matchesIntField(int fieldValue, List<String> patterns) {
        // allMatch is true on an empty list, so a null list, an empty list or a list of only empty
        // strings all select just the value 0.
        if (patterns == null || patterns.stream().allMatch(String::isEmpty)) {
            return fieldValue == 0; // Match fields with value 0 if patterns are missing or all patterns are empty
        }
        // Otherwise each pattern is compared as a decimal int: ["", "5"] accepts 0 and 5, and
        // "abc" accepts nothing.
        return patterns.stream().anyMatch(pattern -> {
            if (pattern.isEmpty()) {
                return fieldValue == 0; // Match fields with value 0 if pattern is empty
            }
            try {
                return fieldValue == Integer.parseInt(pattern);
            } catch (NumberFormatException e) {
                return false; // Ignore invalid patterns
            }
        });
    }

    /**
     * Patterns are compared exactly to "true" and "false", case-sensitively. Listing both accepts
     * every value, and "TRUE" accepts none.
     */
    private static boolean matchesBooleanField(boolean fieldValue, List<String> patterns) {
        if (patterns == null || patterns.isEmpty())
            return false;
        return (fieldValue && patterns.contains("true")) || (!fieldValue && patterns.contains("false"));
    }

    /**
     * A non-null empty tag set matches a non-null empty pattern list. Otherwise both need entries,
     * and some tag must equal some pattern ignoring case; for example, tag "Lobby" matches
     * ["lobby"] but not ["lob"].
     */
    private static boolean matchesTags(Set<String> tags, List<String> patterns) {
        if (tags != null && tags.isEmpty() && patterns != null && patterns.isEmpty()) {
            return true; // Both are empty, so they match
        }
        if (tags == null || tags.isEmpty()) {
            return false; // If the fieldValue is null or empty, it doesn't match
        }
        if (patterns == null || patterns.isEmpty()) {
            return false; // If patterns are not provided, it doesn't match
        }

        // Check if any pattern matches any tag in the set
        return tags.stream().anyMatch(tag -> patterns.stream().anyMatch(tag::equalsIgnoreCase));
    }

    /**
     * A null list gives a predicate that accepts every printer, and an empty list does too because
     * no filter is added. Each loop pass captures its own key and patterns for the lambda. For
     * example, filters name=["hp"] and secure=["true"] accept only secure printers whose name
     * contains hp in any case.
     */
    public Predicate<iPrintPrinter> buildPrinterPredicate(List<AdvancedFilterRequest.Filter> filterRequests) {
        Predicate<iPrintPrinter> predicate = printerDto -> true; // Default predicate that always returns true

        if (filterRequests == null) {
            return predicate;
        }

        for (AdvancedFilterRequest.Filter filterRequest : filterRequests) {
            final String key = filterRequest.getFilterBy();
            final List<String> patterns = filterRequest.getPatterns();

            // Chain the current predicate with the new one using `and`
            predicate = predicate.and(printerDto -> {
                boolean matches;
                switch (key) {
                    case NAME:
                        matches = matchesStringField(printerDto.getName(), patterns);
                        break;
                    case STATE:
                        matches = matchesStringField(printerDto.getState(), patterns);
                        break;
                    case TYPE:
                        boolean walkup = printerDto.getWalkupEnabled();
                        // Walkup printers match "walkup" and all others match "physical". Matching
                        // is exact and case-sensitive; a null list matches none.
                        matches = patterns != null && ((walkup && patterns.contains("walkup")) || (!walkup && patterns.contains("physical")));
                        break;
                    case LOCATION:
                        matches = matchesStringField(printerDto.getLocation(), patterns);
                        break;
                    case IS_MOBILE_ENABLED:
                        matches = matchesBooleanField(printerDto.getMobileEnabled(), patterns);
                        break;
                    case IS_EMAIL_ENABLED:
                        matches = matchesBooleanField(printerDto.getEmailEnabled(), patterns);
                        break;
                    case IS_SECURE:
                        matches = matchesBooleanField(printerDto.getSecure(), patterns);
                        break;
                    case IS_JOBS_ACCEPTING:
                        matches = matchesBooleanField(printerDto.getJobsAccepting(), patterns);
                        break;
                    case IS_AUDIT_ENABLED:
                        matches = matchesBooleanField(printerDto.getAuditEnabled(), patterns);
                        break;
                    case IS_AUTO_DRIVER_UPDATE_ENABLED:
                        matches = matchesBooleanField(printerDto.getAutoDriverUpdateEnabled(), patterns);
                        break;
                    case IS_AIR_PRINT_CAPABLE:
                        matches = matchesBooleanField(printerDto.isAirPrintCapable(), patterns);
                        break;
                    case IS_WEB_UPLOAD_ENABLED:
                        matches = matchesBooleanField(printerDto.getEnableWebUpload(), patterns);
                        break;
                    case IS_LPR_ENABLED:
                        matches = matchesBooleanField(printerDto.getLprEnabled(), patterns);
                        break;
                    case IS_USER_HOLD_ENABLED:
                        matches = matchesBooleanField(printerDto.isUserHoldEnabled(), patterns);
                        break;
                    case IS_OPERATOR_HOLD_ENABLED:
                        matches = matchesBooleanField(printerDto.isOperatorHoldEnabled(), patterns);
                        break;
                    case IS_DIRECT_PRINTER_ENABLED:
                        matches = matchesBooleanField(printerDto.getDirectPrinter(), patterns);
                        break;
                    case TAGS:
                        matches = matchesTags(printerDto.getTags(), patterns);
                        break;
                    case BANNER:
                        matches = matchesStringField(printerDto.getBanner(), patterns);
                        break;
                    // An unrecognised key fails every printer, and through the and chain it
                    // empties the whole result.
                    default:
                        matches = false;
                        break;
                }
                return matches;
            });
        }

        return predicate;
    }

    /**
     * Works the same way as the printer predicate but knows only the keys jobId, status, owner and
     * name. Printer keys such as state reject every job here.
     */
    public Predicate<JobInfoEx> buildJobPredicate(List<AdvancedFilterRequest.Filter> filterRequests) {
        Predicate<JobInfoEx> predicate = jobDto -> true; // Default predicate that always returns true

        if (filterRequests == null) {
            return predicate; // Return always true if filterRequests is null
        }

        for (AdvancedFilterRequest.Filter filterRequest : filterRequests) {
            final String key = filterRequest.getFilterBy();
            final List<String> patterns = filterRequest.getPatterns();

            // Chain the current predicate with the new one using `and`
            predicate = predicate.and(jobDto -> {
                boolean matches;
                switch (key) {
                    case JOB_ID:
                        matches = matchesIntField(jobDto.getId(), patterns);
                        break;
                    case STATUS:
                        matches = matchesIntField(jobDto.getStatus(), patterns);
                        break;
                    case OWNER:
                        matches = matchesStringField(jobDto.getOwner(), patterns);
                        break;
                    case NAME:
                        matches = matchesStringField(jobDto.getName(), patterns);
                        break;
                    default:
                        matches = false;
                        break;
                }
                return matches;
            });
        }

        return predicate;
    }
}
