package com.garvelin.filenameparser;

/**
 * Custom interface to easily iterate through our {@link Extractor}s
 *
 */
public interface ExtractorSequence extends Iterable<Extractor<?>> {
}
