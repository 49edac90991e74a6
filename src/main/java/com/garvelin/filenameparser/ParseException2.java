package com.garvelin.filenameparser;

/**
 * Custom Exception that we throw if our {@link ExtractorSequence} is not valid
 *
 */
public class ParseException2 extends RuntimeException {

    /**
     * We pass the message up the chain to {@link RuntimeException}
     *
     * @param message Exception message
     */
    public ParseException2(final String message) {
        // Unchecked, so callers need not catch it despite the throws clauses.
        super(message);
    }
}
