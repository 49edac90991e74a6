/*
 * Holds parsed SubRip cues together with the start time they were shifted by, and writes them back
 * out as SubRip text. The constructor records every cue's start and end in cue order and in a
 * sorted copy. writeTo walks the cue list, shifts and clamps each time, and formats it with
 * formatTimestamp.
 */
package com.garvelin.android.subtitle.subrip;

import com.garvelin.android.subtitle.core.Subtitle;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A representation of a SubRip subtitle.
 */
public final class SubripSubtitle implements Subtitle {

    private final List<TimedCue> cues;
    private final int cueCount;
    /**
     * Interleaved per cue: index 2i is the start and 2i+1 the end of cue i, in microseconds.
     */
    private final long[] cueTimesUs;
    /**
     * The same values sorted ascending: cues from 1 s to 2 s and from 1.5 s to 3 s give 1000000,
     * 1500000, 2000000, 3000000.
     */
    private final long[] sortedCueTimesUs;
    private final long startTimeUs;

    /**
     * @param cues       The cues in the subtitle.
     * @param startTimeUs The start time of the subtitle.
     */
   public SubripSubtitle(long startTimeUs, List<TimedCue> cues) {
        this.startTimeUs = startTimeUs;
        this.cues = cues;
        cueCount = cues.size();
        cueTimesUs = new long[2 * cueCount];
        for (int i = 0; i < cueCount; i++) {
            TimedCue cue = cues.get(i);
            int index = i * 2;
            cueTimesUs[index] = cue.getStartTime();
            cueTimesUs[index + 1] = cue.getEndTime();
        }
        sortedCueTimesUs = Arrays.copyOf(cueTimesUs, cueTimesUs.length);
        Arrays.sort(sortedCueTimesUs);
    }

    @Override
    public List<TimedCue> getCues() {
        // A read-only view of the list passed to the constructor, not a copy, so later changes to
        // that list show through.
        return Collections.unmodifiableList(cues);
    }

    /**
     * Writes each cue as its number counted from 1, a timing line and its text, separated by CRLF.
     * Times are shifted by timing milliseconds and negatives are clamped to zero. The writer is
     * closed on return or failure. Only the characters of the text are written, not its spans.
     */
    public void writeTo(BufferedWriter writer, long timing) throws IOException {
        int cueNumber = 1;
        //timing is in milliseconds. Here we do not define timing in microseconds but rather in milliseconds
        long timingInMicro = timing * 1000L;
        try {
            for (TimedCue cue : cues) {
                long startTimeMicro = cue.getStartTime() + timingInMicro;
                if (startTimeMicro < 0L) {
                    startTimeMicro = 0L;
                }

                long endTimeMicro = cue.getEndTime() + timingInMicro;
                if (endTimeMicro < 0L) {
                    endTimeMicro = 0L;
                }

                writer.write(String.valueOf(cueNumber++));
                writer.write("\r\n");
                writer.write(formatTimestamp(startTimeMicro) + " --> " + formatTimestamp(endTimeMicro));
                writer.write("\r\n");
                writer.write(cue.text.toString());
                writer.write("\r\n");
                writer.write("\r\n");
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * For the non-negative values writeTo passes, the hours field always has at least two digits
     * and a comma precedes the milliseconds: 3723456000 µs gives 01:02:03,456.
     */
    private String formatTimestamp(long microseconds) {
        long milliseconds = microseconds / 1000L;

        int hours = (int) milliseconds / 3600000;
        milliseconds = milliseconds % 3600000;
        int minutes = (int) milliseconds / 60000;
        milliseconds = milliseconds % 60000;
        int seconds = (int) milliseconds / 1000;
        milliseconds = milliseconds % 1000;

        String string = "";
        if (hours >= 0) {
            if (hours > 9)
                string += hours + ":";
            else
                string += "0" + hours + ":";
        }
        if (minutes >= 0) {
            if (minutes > 9)
                string += minutes + ":";
            else
                string += "0" + minutes + ":";
        }
        if (seconds > 9)
            string += seconds + ",";
        else
            string += "0" + seconds + ",";

        String millis = String.valueOf(milliseconds);
        while (millis.length() < 3)
            millis = "0" + millis;
        string += millis;
        return string;
    }

}
