package com.garvelin.filenameparser;

/**
 * Abstract matching result implementation
 *
 */
abstract class AbstractMatchResult implements MatchResult {
    /**
     * The {@link String} that was matched in the parsing process provided by {@link Extractor}.
     */
    private String matchedText;

    protected AbstractMatchResult(final String matchedString) {
        this.matchedText = matchedString;
    }

    /**
     * String matched
     *
     * @return String
     */
    @Override
    public final String getMatchedText() {
        return matchedText;
    }

    /**
     * Did we match the string
     *
     * @return boolean
     */
    @Override
    public final boolean isMatched() {
        // A null matched text is the only "no match" marker, which is why every empty() factory
        // passes null here.
        return matchedText != null;
    }
}
