package com.garvelin.filenameparser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * We extract our year information
 *
 */
class YearExtractor extends AbstractExtractor<YearResult> {

    /**
     * Our 'no match' view
     *
     */
    protected YearResult noMatch() {
        return noMatchResult();
    }

    /**
     * An overridden parse method that allows for multiple year matches and uses the last one. This way if we have a title that is a movie name that
     * contains a year and then a year afterwards for the movie itself, we ignore the "2001: A Space Odyssey" returned in favor for the actual release
     * date year of the movie
     *
     * @param input Filename to parse through
     * @return {@link YearResult} found
     */
    @Override
    public YearResult parse(final String input) {
        // Replaces the base rule of taking the first full match: every pattern is searched with
        // find(), and the last accepted year wins.
        return findYear(input);
    }

    /**
     * create our matching results if any were found
     *
     * @param matcher {@link Matcher} to build our results from results
     * @return built results
     */
    protected YearResult createResult(Matcher matcher) {
        return buildResult(matcher);
    }

	/* (non-Javadoc)
	 * @see com.garvelin.filenameparser.Extractor#isTrailingMatch()
	 */
    @Override
    public boolean isTrailingMatch() {
        // Non-trailing: the year text is removed and the title on either side is kept.
        return false;
    }

    /**
     * Take our matched pattern and obtain the result if it is a year between 1900 and next year
     *
     * @param matcher {@link Matcher} to parse
     * @return {@link YearResult} or {@link #noMatchResult()}
     */
    protected YearResult buildResult(Matcher matcher) {
        // The matched text is group 0, so for the parenthesised pattern it includes the
        // parentheses, and the parser removes them along with the year.
        String matchedString = matcher.group(0);
        final String matchedValue = matcher.group(1);

        try {
			/*
			Only years from 1900 up to the year after the current one are accepted.
			*/
            final Integer extractedYear = Integer.parseInt(matchedValue);
            // The upper bound follows the clock: it is the current year plus one, read on every
            // call.
            final Integer maxAllowedYear = new GregorianCalendar().get(Calendar.YEAR) + 1;

            // For example, "2001" is accepted, while "1899" and any year after next year give no
            // match.
            return extractedYear.compareTo(1900) >= 0 && extractedYear.compareTo(maxAllowedYear) <= 0 ? YearResult.of(matchedString, matchedValue) : YearResult.empty();

        } catch (final NumberFormatException ignored) {
        }

        return YearResult.empty();
    }

    protected YearResult noMatchResult() {
        return YearResult.empty();
    }

    @Override
    protected List<String> getPatterns() {
        final List<String> patternStrings = new ArrayList<String>();
		/*
		The patterns are tested to match a 4-digit sequence in the file name. Should we decide to find a sequence that is
			between parentheses, the difference is that indicated with the second pattern, by simply finding a sequence that
			has the form: '(', spaces, 4-character intermediate sequence, spaces, ')'.
		*/
        patternStrings.add("([0-9]{4})");
        // Results from this pattern are collected after all bare-year results, so a parenthesised
        // year is always the one picked, wherever it sits.
        patternStrings.add("\\(\\s*([0-9]{4})\\s*\\)");
        return patternStrings;
    }

    /**
     * There are cases in which file names have titles that include years in them, followed afterwards by the dates that theses titles refer to, or
     * vice-versa. In possible cases where the title of the content itself contains years (ex: "100th moon landing anniversary"), it the date could be
     * included between parentheses (knowing that it's not common).
     *
     * @param input {@link String} We use this to find patterns in to locate our results
     * @return the last valid result or {@link #noMatchResult()}
     */
    public YearResult findYear(final String input) {
        final List<YearResult> results = new ArrayList<YearResult>();
        for (final String pattern : getPatterns()) {
            // find() scans anywhere without needing a whole-input match. Matches do not overlap,
            // so "12345" yields only "1234".
            final Matcher matcher = Pattern.compile(pattern).matcher(input);

            while (matcher.find()) {
                final YearResult result = buildResult(matcher);

                if (result.isMatched()) {
                    results.add(result);
                }
            }
		}

        // "2001.A.Space.Odyssey.(1968)" collects 2001, 1968 and "(1968)", and the last one,
        // "(1968)", is returned.
        return !results.isEmpty() ? results.get(results.size() - 1) : noMatchResult();
	}

    @Override
    public String toString() {
        return "YearExtractor";
    }
}
