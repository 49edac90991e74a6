package com.garvelin.filenameparser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * We extract our Season Episode information
 *
 */
class SeasonEpisodeExtractor extends AbstractExtractor<SeasonEpisodeResult> {

    protected SeasonEpisodeResult noMatch() {
        return noMatchResult();
    }

    @Override
    protected SeasonEpisodeResult createResult(Matcher matcher) {
        return buildResult(matcher);
    }

	/* (non-Javadoc)
	 * @see com.garvelin.filenameparser.Extractor#isTrailingMatch()
	 */
    @Override
    public boolean isTrailingMatch() {
        // Trailing, so text after the tag, such as an episode name, is dropped.
        return true;
    }

    protected SeasonEpisodeResult buildResult(Matcher matcher) {
        // Group 1 spans the whole tag, e.g. "S06E01" in "Resistance.S06E01.1080p", and is used to
        // cut the input. Groups 2 and 3 hold 6 and 1.
        final String matchedString = matcher.group(1);

        try {
            // "[0-9]+" can go beyond the int range. valueOf then throws, and the catch below turns
            // that into no match.
            final Integer seasonNumber = Integer.valueOf(matcher.group(2));
            final Integer episodeNumber = Integer.valueOf(matcher.group(3));

            // Values above 99 are rejected, so text such as "1920x1080" caught by the "NxN"
            // pattern gives no match instead of season 1920.
            if (seasonNumber.compareTo(99) > 0 || episodeNumber.compareTo(99) > 0) {
                return SeasonEpisodeResult.empty();
            }

            return SeasonEpisodeResult.of(matchedString, seasonNumber, episodeNumber);

        } catch (final NumberFormatException ignored) {
            return SeasonEpisodeResult.empty();
        }
    }

    protected SeasonEpisodeResult noMatchResult() {
        return SeasonEpisodeResult.empty();
    }

    @Override
    protected List<String> getPatterns() {
        // Patterns run from most specific to loosest: "S..E..", then "Season..Episode..", then the
        // bare "NxN" form.
        final List<String> patternStrings = new ArrayList<String>();
		/*
		The digit-character(s)-digit(s) tuple can appear in a myriad of forms. We need to account for the following cases, indicating season, episode:
			Case 1: ****S00E00****
			Case 2: ****Season 00 Episode 00****
			Case 3: ****00x00****
			So, there appears to be a season digit-character combination, followed by a digit tuple that identifies the season, followed by another digit-character combination, followed by a digit tuple that identifies the episode.
				- Case 1: The determinant keyword is, if applicable, (s|S) precedes the digit tuple identifying the season. The determinant keyword is, if applicable, (e|E) precedes the digit tuple identifying the episode. Useful character combinations that can possibly appear between the keywords are spaces (\s), hyphens(\-), underscores (\_) or dots (\.)
				- Case 2: Difference with Case 1: the determinant keyword is (season|Season) and (episode|Episode)
				- Case 3: Difference with Case 1: the determinant keyword is an (x|X)

		*/
        patternStrings.add(String.format("(?:.*?)([sS]%s([0-9]+)%s[eE]%s([0-9]+))(?:.*)", "[\\s\\-_\\.]*", "[\\s\\-_\\.]*", "[\\s\\-_\\.]*"));
        patternStrings.add(String.format("(?:.*?)([sS]eason%s([0-9]+)%s[eE]pisode%s([0-9]+))(?:.*)", "[\\s\\-_\\.]*", "[\\s\\-_\\.]*", "[\\s\\-_\\.]*"));
        patternStrings.add(String.format("(?:.*?)(([0-9]+)%s[xX]%s([0-9]+))(?:.*)", "[\\s\\-_\\.]*", "[\\s\\-_\\.]*"));
        return patternStrings;
    }

    @Override
    public String toString() {
        return "SeasonEpisodeExtractor";
    }
}
