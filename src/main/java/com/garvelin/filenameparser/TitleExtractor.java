/*
 * Turns whatever text earlier extractors left into a readable title; although non-trailing, its
 * matched text is the whole remaining input, so FileNameParser's replace leaves the input empty.
 */
package com.garvelin.filenameparser;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/**
 * The title extractor for our process
 *
 */
class TitleExtractor extends AbstractExtractor<TitleResult> {

    protected TitleResult noMatch() {
        return noMatchResult();
    }

    protected TitleResult createResult(Matcher matcher) {
        return buildResult(matcher);
    }

	/* (non-Javadoc)
	 * @see com.garvelin.filenameparser.Extractor#isTrailingMatch()
	 */
    @Override
    public boolean isTrailingMatch() {
        return false;
    }

    protected TitleResult buildResult(Matcher matcher) {
        final String matchedString = matcher.group(1);
        // Dots, hyphens and underscores become spaces, whitespace runs collapse and ends are
        // trimmed, e.g. "The.Show_Name-" gives "The Show Name".
        final String title = matchedString.replaceAll("[\\.\\-_]", " ").replaceAll("[\\s]+", " ").trim();

        return TitleResult.of(matchedString, title);
    }

    protected TitleResult noMatchResult() {
        return TitleResult.empty();
    }

    @Override
    protected List<String> getPatterns() {
        // With matches(), this captures the whole remaining input in group 1.
        return Collections.singletonList("(.+)");
    }

    @Override
    public String toString() {
        return "TitleExtractor";
    }
}
