package com.garvelin.filenameparser;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * An Object that holds extractor implementations in the order they are run
 *
 */
class ExtractorList implements ExtractorSequence {
    /**
     * The {@linkplain Extractor extractors} in the order they were provided.
     */
    private List<Extractor<?>> extractors;

    protected ExtractorList(final Extractor<?>... extractors) {
        // The list keeps the varargs order, and that order is the order FileNameParser runs the
        // extractors.
        this.extractors = Arrays.asList(extractors);
    }

    /**
     * Iterator for our {@link com.garvelin.filenameparser.Extractor}s
     *
     * @return Iterator&lt;{@link com.garvelin.filenameparser.Extractor}&lt;?&gt;&gt;
     */
    @Override
    public Iterator<Extractor<?>> iterator() {
        return extractors.iterator();
    }
}
