/*
 * Holds the resolution found by ResolutionExtractor and copies it into ShowMovieInfo through
 * applyTo.
 */
package com.garvelin.filenameparser;

/**
 * Extracted resolution information
 *
 */
class ResolutionResult extends AbstractMatchResult {

    private String resolution;

    static final ResolutionResult of(String matchedString, String resolution) {
        return new ResolutionResult(matchedString, resolution);
    }

    static final ResolutionResult empty() {
        // Both values are null, so isMatched() reports false and FileNameParser never calls
        // applyTo on it.
        return new ResolutionResult(null, null);
    }

    private ResolutionResult(String matchedString, String resolution) {
        super(matchedString);
        this.resolution = resolution;
    }

    @Override
    public void applyTo(ShowMovieInfo info) {
        info.setResolution(resolution);
    }
}
