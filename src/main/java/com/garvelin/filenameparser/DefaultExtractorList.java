package com.garvelin.filenameparser;

/**
 * A list of implemented Extractors
 *
 */
public class DefaultExtractorList extends ExtractorList {

    /**
     * Build our default Extractor implementations
     */
    public DefaultExtractorList() {
        // Order matters: each extractor sees only what earlier ones left, so the title extractor
        // takes the remainder last.
        super(new ResolutionExtractor(), new SeasonEpisodeExtractor(),
                new YearExtractor(), new TitleExtractor());
    }
}
