/*
 * Finds a resolution tag such as 720p in a file name; as a trailing match, FileNameParser cuts the
 * input at the tag, dropping it and all text after it before later extractors run.
 */
package com.garvelin.filenameparser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Resolution Extractor
 *
 */
class ResolutionExtractor extends AbstractExtractor<ResolutionResult> {

    protected ResolutionResult noMatch() {
        return noMatchResult();
    }

    protected ResolutionResult createResult(Matcher matcher) {
        return buildResult(matcher);
    }
	
	/* (non-Javadoc)
	 * @see com.garvelin.filenameparser.Extractor#isTrailingMatch()
	 */
    @Override
    public boolean isTrailingMatch() {
        return true;
    }

    protected ResolutionResult buildResult(Matcher matcher) {
        // Group 1 is just the tag, e.g. "720p" from "Show.720p.x264", serving as both matched text
        // and stored value; the lazy prefix picks the first tag.
        final String matchedString = matcher.group(1);
        return ResolutionResult.of(matchedString, matchedString);
    }

    protected ResolutionResult noMatchResult() {
        return ResolutionResult.empty();
    }

    @Override
    protected List<String> getPatterns() {
        final List<String> patternStrings = new ArrayList<String>();
		/*
		Resolutions of 1080, 720, 576, 540, 480 or 468, followed by 'P' or 'p'.
		*/
        patternStrings.add("(?:.*?)((?:1080|720|576|540|480|468)[pP])(?:.*)");
        return patternStrings;
    }

    @Override
    public String toString() {
        return "ResolutionExtractor";
    }
}
