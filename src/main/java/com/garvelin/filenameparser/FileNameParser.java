package com.garvelin.filenameparser;

/**
 * Parse files getting data from the filenames
 *
 */
public class FileNameParser {

    /**
     * The tag for logging messages
     */
    public static final String TAG = FileNameParser.class.getSimpleName();

    /**
     * A list of {@link Extractor}s to be used for parsing
     */
    private ExtractorSequence extractors;

    /**
     * Construct our parser with our default {@link ExtractorSequence}
     *
     * @throws ParseException2 not thrown with the default sequence
     */
    public FileNameParser() throws ParseException2 {
        // DefaultExtractorList is never null, so the check below cannot throw here.
        this(new DefaultExtractorList());
    }

    /**
     * Construct our parser with our custom {@link ExtractorSequence}
     *
     * @param sequence custom {@link ExtractorSequence} to use to tell us what to extract
     * @throws ParseException2 if we do not pass in a valid {@link ExtractorSequence}
     */
    public FileNameParser(final ExtractorSequence sequence) throws ParseException2 {
        if (sequence == null) {
            throw new ParseException2("A Sequence must be provided");
        }

        this.extractors = sequence;
    }

    /**
     * Handler for log strings; logging is disabled
     *
     * @param message {@link String} message to log
     */
    private void log(final String message) {
    }

    /**
     * A list of extractors are run through in order they're provided. As each extractor is run, they may split the string into parts to be handled by
     * the next extractor in line. For example a file named Resistance.S06E01.1080p already being packaged as a result of each extractor gets an application
     * of that extractor (sets of data) and trims the information up for the next parser to work with
     *
     * @param input the file name to be parsed through
     * @return A {@link ShowMovieInfo} instance that can retrieve the parsing results.
     */
    public ShowMovieInfo parse(final String input) {
        log("==== " + input + " =========");
        String currentInput = input;
        final ShowMovieInfo info = new ShowMovieInfo(input);
        for (final Extractor<?> extractor : extractors) {
            // Stops once earlier extractors have consumed all the text. Blank input skips every
            // extractor, leaving the title as the file name.
            if (StringUtils.isBlank(currentInput)) break;
            log("Attempting with " + extractor);

            final MatchResult result = extractor.parse(currentInput);

            if (result.isMatched()) {
                log("" + extractor + " found what it was looking for.");
                log("String before: " + currentInput);
                if (extractor.isTrailingMatch()) {
                    // Keeps only the text before the first occurrence of the matched text. For
                    // "Resistance.S06E01.1080p", resolution leaves "Resistance.S06E01." and
                    // season/episode leaves "Resistance.".
                    currentInput = currentInput.substring(0, currentInput.indexOf(result.getMatchedText()));
                } else {
                    // Removes every occurrence. For "Movie.(1999).720p", the year step removes
                    // "(1999)" from "Movie.(1999)." and leaves "Movie..".
                    currentInput = currentInput.replace(result.getMatchedText(), "");
                }
                log("String after: " + currentInput);
                // Applied only on a match, so an extractor that misses leaves the earlier values
                // untouched.
                result.applyTo(info);
            } else {
                log("" + extractor + " didn't find what it was looking for.");
            }
		}
        return info;
    }
}
