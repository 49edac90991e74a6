package com.garvelin.android.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garvelin.android.subtitle.core.Cue;
import com.garvelin.android.subtitle.text.webvtt.WebvttParser;
import com.garvelin.android.subtitle.webvtt.WebvttCue;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitleParsingTest {

    private static ByteArrayInputStream in(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    @Test
    public void strictWebVttRejectsWhatLenientSkips() throws Exception {
        byte[] vtt = ("WEBVTT\n\nNOTE a comment\n\n1\n00:00:01.000 --> 00:00:02.000 align:start\n<i>One</i>\n\n"
                + "2\n00:00:0x.000 --> 00:00:04.000\nBroken\n\n00:00:05.000 --> 00:00:06.000\nThree\n")
                .getBytes(StandardCharsets.UTF_8);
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
            new WebvttParser(true).parse(in("00:00:01.000 --> 00:00:02.000\nHi\n".getBytes(StandardCharsets.UTF_8)), "UTF-8", 0);
            fail();
        } catch (SubtitleParseException expected) {
        }
    }
}
