/*
 * Carries the season and episode numbers from SeasonEpisodeExtractor into ShowMovieInfo, which
 * needs both set before getTitle returns the parsed title instead of the file name.
 */
package com.garvelin.filenameparser;

/**
 * Extracted Season and Episode data
 *
 */
class SeasonEpisodeResult extends AbstractMatchResult {
    private Integer seasonNumber;
    private Integer episodeNumber;

    static final SeasonEpisodeResult of(String matchedString, Integer seasonNumber, Integer episodeNumber) {
        return new SeasonEpisodeResult(matchedString, seasonNumber, episodeNumber);
    }

    static final SeasonEpisodeResult empty() {
        // All-null fields make isMatched() false; SeasonEpisodeExtractor also returns this when a
        // number exceeds 99 or fails to parse.
        return new SeasonEpisodeResult(null, null, null);
    }

    private SeasonEpisodeResult(final String matchedString, final Integer seasonNumber, final Integer episodeNumber) {
        super(matchedString);
        this.seasonNumber = seasonNumber;
        this.episodeNumber = episodeNumber;
    }

    @Override
    public void applyTo(ShowMovieInfo info) {
        info.setSeasonNumber(seasonNumber);
        info.setEpisodeNumber(episodeNumber);
    }
}
