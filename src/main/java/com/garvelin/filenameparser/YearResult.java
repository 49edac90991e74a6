/*
 * Holds a four-digit year found by YearExtractor and stores it in ShowMovieInfo.
 */
package com.garvelin.filenameparser;

/**
 * Extracted Year information
 *
 */
class YearResult extends AbstractMatchResult {

    private String year;

    /**
     * matchedString may include the parentheses, e.g. "(1999)", so FileNameParser removes them
     * along with the year.
     */
    static final YearResult of(String matchedString, String year) {
        return new YearResult(matchedString, year);
    }

    static final YearResult empty() {
        return new YearResult(null, null);
    }

    private YearResult(String matchedString, String year) {
        super(matchedString);
        this.year = year;
    }

    @Override
    public void applyTo(ShowMovieInfo info) {
        info.setYear(year);
    }
}
