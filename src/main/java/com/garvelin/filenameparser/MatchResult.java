package com.garvelin.filenameparser;

/**
 * We hold our data here
 *
 */
interface MatchResult {

    /**
     * Whether we have matched anything, and therefore we have some result to tell.
     */
    boolean isMatched();

    /**
     * Provides access to the String that was matched
     */
    String getMatchedText();

    /**
     * After successfully matching, we use this method to apply our result into our {@link ShowMovieInfo}
     *
     * @param info {@link ShowMovieInfo} to apply the {@link MatchResult} to.
     */
    void applyTo(ShowMovieInfo info);
}
