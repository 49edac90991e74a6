/*
 * Checks, under Robolectric, the SubRip and WebVTT parsers and the conversions in SubtitleService.
 * The first test encodes SubRip in windows-1252, reads it back through encoding detection, checks
 * cue times in microseconds, converts it to WebVTT and re-parses that strictly so every cue must
 * match. The others show which broken inputs each parser rejects and how nested, tick-based TTML
 * times flatten into SubRip cues.
 */
package com.garvelin.android.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvelin.android.subtitle.core.Cue;
import com.garvelin.android.subtitle.subrip.SubripParser;
import com.garvelin.android.subtitle.subrip.TimedCue;
import com.garvelin.android.subtitle.text.webvtt.WebvttParser;
import com.garvelin.android.subtitle.webvtt.WebvttCue;
import com.lordevia.SubtitleService;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android application context that the conversion methods take.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitleParsingTest {
    /**
     * Every accented letter here fits in windows-1252, so encoding with it and decoding after
     * detection must give the strings back unchanged.
     */
    private static final String FIRST = "Ça, c'est très différent de ce qu'on a vu à la télévision.";
    private static final String SECOND = "Où est le garçon? Il était déjà là, près de la fenêtre.";
    private static final String THIRD = "Les élèves préférés du maître ont réussi l'épreuve écrite.";

    private static ByteArrayInputStream in(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    @Test
    public void readsLatinSrtThroughDetectionAndConvertsItToWebVtt() throws Exception {
        byte[] srt = ("1\r\n00:00:01,000 --> 00:00:03,500\r\n" + FIRST + "\r\n\r\n"
                + "2\r\n00:00:04,250 --> 00:00:06,000\r\n" + SECOND + "\r\n" + THIRD + "\r\n\r\n"
                + "3\r\n01:02:03,450 --> 01:02:05,000\r\n" + THIRD + "\r\n").getBytes("windows-1252");

        List<TimedCue> cues = new SubripParser().parse(in(srt), SubripParser.detectEncoding(srt), 0).getCues();
        assertEquals(3, cues.size());
        assertEquals(1000000, cues.get(0).getStartTime());
        assertEquals(3500000, cues.get(0).getEndTime());
        assertEquals(FIRST, cues.get(0).text.toString());
        assertEquals(4250000, cues.get(1).getStartTime());
        assertEquals(SECOND + "\n" + THIRD, cues.get(1).text.toString());
        // 01:02:03,450 is 3723.45 seconds, 3723450000 µs, so long microsecond times work past an
        // hour.
        assertEquals(3723450000L, cues.get(2).getStartTime());

        byte[] vtt = SubtitleService.convertSrtToVtt(RuntimeEnvironment.getApplication(), srt);
        // Under an hour the WebVTT timestamps leave out the hours, "00:01.000".
        assertTrue(new String(vtt, StandardCharsets.UTF_8).startsWith("WEBVTT\r\n\r\n00:01.000 --> 00:03.500\r\n" + FIRST));
        // The strict parser is used so any malformed converted cue fails the test.
        List<? extends Cue> vttCues = new WebvttParser(true).parse(in(vtt), "UTF-8", 0).getCues();
        assertEquals(3, vttCues.size());
        for (int i = 0; i < cues.size(); i++) {
            WebvttCue cue = (WebvttCue) vttCues.get(i);
            assertEquals(cues.get(i).getStartTime(), cue.startTime);
            assertEquals(cues.get(i).getEndTime(), cue.endTime);
            assertEquals(cues.get(i).text.toString(), cue.text.toString());
        }
    }

    @Test
    public void rejectsBrokenSrt() throws Exception {
        // A cue with no timing line raises SubtitleParseException, while a timing line with bad
        // digits raises NumberFormatException.
        byte[] noTiming = "1\nHello\nWorld\n".getBytes(StandardCharsets.UTF_8);
        try {
            new SubripParser().parse(in(noTiming), "UTF-8", 0);
            fail();
        } catch (SubtitleParseException expected) {
        }
        byte[] badTime = "1\n00:00:xx,000 --> 00:00:02,000\nHello\n".getBytes(StandardCharsets.UTF_8);
        try {
            new SubripParser().parse(in(badTime), "UTF-8", 0);
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void strictWebVttRejectsWhatLenientSkips() throws Exception {
        byte[] vtt = ("WEBVTT\n\nNOTE a comment\n\n1\n00:00:01.000 --> 00:00:02.000 align:start\n<i>One</i>\n\n"
                + "2\n00:00:0x.000 --> 00:00:04.000\nBroken\n\n00:00:05.000 --> 00:00:06.000\nThree\n")
                .getBytes(StandardCharsets.UTF_8);
        // The lenient parser drops the cue with the bad timestamp and keeps the other two, leaving
        // markup such as "<i>One</i>" in the text.
        List<? extends Cue> cues = new WebvttParser(false).parse(in(vtt), "UTF-8", 0).getCues();
        assertEquals(2, cues.size());
        assertEquals("<i>One</i>", cues.get(0).text.toString());
        assertEquals(5000000, ((WebvttCue) cues.get(1)).startTime);
        try {
            new WebvttParser(true).parse(in(vtt), "UTF-8", 0);
            fail();
        } catch (SubtitleParseException expected) {
        }
        try {
            // Strict parsing also rejects a file that lacks the WEBVTT header.
            new WebvttParser(true).parse(in("00:00:01.000 --> 00:00:02.000\nHi\n".getBytes(StandardCharsets.UTF_8)), "UTF-8", 0);
            fail();
        } catch (SubtitleParseException expected) {
        }
    }

    @Test
    public void convertsTtmlWithTicksAndNestedTimesToSrt() throws Exception {
        // The div starts at 1s; the first p runs from 1 + 1 = 2s to 1 + 3 = 4s, and the second
        // from 1 + 2 = 3s for 2s to 5s. Cue times 2, 3, 4 and 5 give three cues, the middle one
        // holding both texts.
        byte[] ttml = ("<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:ttp=\"http://www.w3.org/ns/ttml#parameter\""
                + " ttp:tickRate=\"10000000\"><body><div begin=\"1s\">"
                + "<p begin=\"10000000t\" end=\"30000000t\">Première<br/>ligne</p>"
                + "<p begin=\"00:00:02.000\" dur=\"2s\">Deux</p></div></body></tt>").getBytes(StandardCharsets.UTF_8);
        String srt = new String(SubtitleService.convertTtmlToSrt(RuntimeEnvironment.getApplication(), ttml, false),
                StandardCharsets.UTF_8);
        // The br element becomes a "\n" inside the cue text, and numbering starts at 1.
        assertEquals("1\r\n00:00:02,000 --> 00:00:03,000\r\nPremière\nligne\r\n\r\n"
                + "2\r\n00:00:03,000 --> 00:00:04,000\r\nPremière\nligne\nDeux\r\n\r\n"
                + "3\r\n00:00:04,000 --> 00:00:05,000\r\nDeux\r\n\r\n", srt);
    }
}
