package com.garvelin.filenameparser;

/**
 * Utilities
 *
 */
final class StringUtils {

    /**
     * Checks that a String is blank or null
     *
     * @param str {@link String} to check
     * @return true or false
     */
    static final boolean isBlank(String str) {
        return !isNotBlank(str);
    }

    /**
     * Is this {@link String} Not null or blank
     *
     * @param str {@link String} to test
     * @return true or false
     */
    static final boolean isNotBlank(String str) {
        // trim() strips leading and trailing characters up to U+0020, so whitespace-only text
        // counts as blank, and null counts as blank too.
        return str != null && !str.trim().equals("");
    }
}
