package com.garvelin.filenameparser;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides default functionality for the {@link Extractor} interface
 *
 * @param <T> extends {@link MatchResult}
 */
abstract class AbstractExtractor<T extends MatchResult> implements Extractor<T> {

    /**
     * Generic {@linkplain Extractor#parse(String) parsing} algorithm. For each {@link String} match pattern ({@link #getPatterns patterns}) defined in
     * the current {@link Extractor extractor}, a {@linkplain java.util.regex.Matcher match result} object is created, starting a match against the
     * {@code input}. The result of the first successful match is used for {@linkplain #createResult creating} a custom match result object that
     * extends {@link AbstractMatchResult}, applying custom logic. {@link #noMatch} is used as a default behavior when matching is unsuccessful.
     */
    @Override
    public T parse(final String input) {
        for (final String pattern : getPatterns()) {
            // Patterns are compiled on every call. matches() needs the whole input to fit, so each
            // pattern wraps its capture in leading and trailing ".*" groups.
            final Matcher matcher = Pattern.compile(pattern).matcher(input);
            // The first pattern that fits wins, and later patterns are never tried. A result
            // rejected in createResult still ends the search.
            if (matcher.matches()) {
                return createResult(matcher);
            }
        }

        // Reached when no pattern fits, including when getPatterns returns an empty list.
        return noMatch();
    }

    /**
     * Defines what to do when we have no match
     *
     * @return T extends {@link MatchResult}
     */
    protected abstract T noMatch();

    /**
     * Builds the custom {@linkplain MatchResult matching result} of the descendant extractor from a successful match.
     *
     * @param matcher A {@linkplain Matcher match result instance} that matched one of the {@linkplain #getPatterns patterns}.
     * @return A reference to the own {@link AbstractMatchResult matching result} object created.
     */
    protected abstract T createResult(Matcher matcher);

    /**
     * @return A {@link List} of {@link String} containing patterns. At least one pattern is mandatory. The order of the sequence has effects on the
     * processing time and the match quality, since the first pattern that fits the test {@link String} is the one that is taken, so every pattern
     * should be traced and tested against every file name in order to make sure it fits each one of them, and that it doesn't produce false positives
     * (which is not trivial).
     */
    protected abstract List<String> getPatterns();
}
