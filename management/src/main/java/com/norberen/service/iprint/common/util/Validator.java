package com.norberen.service.iprint.common.util;

public class Validator {

    /**
     * True for null and for "".
     */
    public static boolean isNull(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotNull(String value) {
        return !isNull(value);
    }

    /**
     * True for null, "" and text of white space only.
     */
    public static boolean isEmptyString(String value) {
        return value == null || value.trim().isEmpty();
    }
}
