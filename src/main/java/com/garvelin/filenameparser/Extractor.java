package com.garvelin.filenameparser;

/**
 * Custom Generic Interface for extracting information from files
 *
 * @param <T> extends {@link MatchResult}
 */
interface Extractor<T extends MatchResult> {

    /**
     * In the sequence of match cycles of our {@link ExtractorSequence}, returns whether the defined {@link Extractor} is a trailing match or not. A
     * trailing match is one that represents the extraction of data that may indicate that trailing text located afterwards that isn't usually
     * parseable (or whose parsing is inconvenient anyway) should be ignored. For example, a season/episode tuple present in the file name means that
     * whatever's left (the episode name, in the most common scheme) isn't parseable or interesting. This element marks the end of a file name
     * parseable tuple of data (ex: a title, a season/episode number tuple, a year, a resolution...) But, for example, a title plus year scheme has the
     * title data located at the beginning of the input string, giving meaning to the year data located afterwards. This element does not mark the end
     * of a parseable element and continues (and, probably, starts) the next.
     *
     * @return a boolean that indicates if the current {@link Extractor} is a trailing match.
     */
    boolean isTrailingMatch();

    /**
     * The {@link MatchResult} defined in a particularized implementation of the {@link Extractor} class contains any data obtained in the extraction
     * from the {@code input} string. The result is applied to the {@link ShowMovieInfo} using
     * {@link MatchResult#applyTo(ShowMovieInfo)}.
     */
    T parse(String input);
}
