/*
 * Holds the cleaned title and the raw text it came from; ShowMovieInfo returns this title only
 * alongside a year or both season and episode.
 */
package com.garvelin.filenameparser;

/**
 * Extracted Title information
 *
 */
class TitleResult extends AbstractMatchResult {
    private String title;

    static final TitleResult of(String matchedString, String title) {
        return new TitleResult(matchedString, title);
    }

    static final TitleResult empty() {
        return new TitleResult(null, null);
    }

    private TitleResult(String matchedResult, String title) {
        super(matchedResult);
        this.title = title;
    }

    @Override
    public void applyTo(ShowMovieInfo info) {
        info.setTitle(title);
    }
}
