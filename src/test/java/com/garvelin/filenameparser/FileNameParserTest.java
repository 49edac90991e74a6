/*
 * Checks FileNameParser on three kinds of names: a dotted episode name with season, episode and
 * resolution, a movie name with the year in brackets, and a bare word. It also checks that the
 * constructor taking a sequence rejects null with ParseException2.
 */
package com.garvelin.filenameparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FileNameParserTest {

    @Test
    public void parsesShowEpisodeAndResolution() throws Exception {
        // From "S02E05" the parser should give season 2 and episode 5, and the dots in the title
        // part should become spaces, giving "The Show".
        ShowMovieInfo info = new FileNameParser().parse("The.Show.S02E05.720p.HDTV.mkv");
        assertEquals(Integer.valueOf(2), info.getSeasonNumber());
        assertEquals(Integer.valueOf(5), info.getEpisodeNumber());
        assertEquals("720p", info.getResolution());
        assertEquals("The Show", info.getTitle());
    }

    @Test
    public void parsesMovieYear() throws Exception {
        // The year comes back as the string "1999", and the title stops before the bracketed year.
        ShowMovieInfo info = new FileNameParser().parse("A Movie (1999) 1080p.mp4");
        assertEquals("1999", info.getYear());
        assertEquals("1080p", info.getResolution());
        assertEquals("A Movie", info.getTitle());
        assertFalse(info.hasSeasonOrEpisode());
    }

    @Test
    public void unparseableNameKeepsOnlyTheTitle() throws Exception {
        // A single plain word yields no season, episode, year or resolution.
        ShowMovieInfo info = new FileNameParser().parse("holiday");
        assertFalse(info.hasSeasonOrEpisode());
        assertFalse(info.hasYear());
        assertNull(info.getResolution());
    }

    @Test(expected = ParseException2.class)
    public void refusesAMissingSequence() throws Exception {
        // The one-argument constructor must throw ParseException2 when given null.
        new FileNameParser(null);
    }
}
