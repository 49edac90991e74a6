/*
 * Holds WebVTT cues with the start time of the subtitle and writes them back as WebVTT text. The
 * constructor gathers each cue's start and end into an interleaved array and a sorted copy.
 * writeTo emits a header, then each cue shifted, clamped and formatted by formatTimestamp.
 */
package com.garvelin.android.subtitle.webvtt;

import com.garvelin.android.subtitle.core.Subtitle;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A representation of a WebVTT subtitle.
 */
public final class WebvttSubtitle implements Subtitle {

  private final List<WebvttCue> cues;
  private final int cueCount;
  /**
   * Index 2i holds cue i's start and 2i+1 its end, in microseconds.
   */
  private final long[] cueTimesUs;
  private final long[] sortedCueTimesUs;
  private final long startTimeUs;

  /**
   * @param cues       The cues in the subtitle.
   * @param startTimeUs The start time of the subtitle.
   */
  public WebvttSubtitle(List<WebvttCue> cues, long startTimeUs) {
    this.cues = cues;
    this.startTimeUs = startTimeUs;
    cueCount = cues.size();
    cueTimesUs = new long[2 * cueCount];
    for (int i = 0; i < cueCount; i++) {
      WebvttCue cue = cues.get(i);
      int index = i * 2;
      cueTimesUs[index] = cue.startTime;
      cueTimesUs[index + 1] = cue.endTime;
    }
    // Sorting a copy keeps the interleaved order in cueTimesUs intact.
    sortedCueTimesUs = Arrays.copyOf(cueTimesUs, cueTimesUs.length);
    Arrays.sort(sortedCueTimesUs);
  }


    @Override
    public List<? extends com.garvelin.android.subtitle.core.Cue> getCues() {
        // A read-only view over the constructor's list; changes to that list show through.
        return Collections.unmodifiableList(cues);
    }

    /**
     * Writes the WEBVTT header and a blank line, then a timing line and the text for each cue,
     * with no cue numbers. Times move by timing milliseconds, negatives become zero, and the
     * writer is closed in every case.
     */
    public void writeTo(BufferedWriter writer, long timing) throws IOException{
        try {
            //timing is in milliseconds. Here we do not define timing in microseconds but rather in milliseconds
            long timingInMicro = timing * 1000L;
            writer.write("WEBVTT");
            writer.write("\r\n");
            writer.write("\r\n");
            for (WebvttCue cue : cues) {
                long startTimeMicro = cue.startTime + timingInMicro;

                if (startTimeMicro < 0L) {
                    startTimeMicro = 0L;
                }

                long endTimeMicro = cue.endTime + timingInMicro;
                if (endTimeMicro < 0L) {
                    endTimeMicro = 0L;
                }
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
     * Unlike the SubRip form, the hours field is left out when zero and a dot separates the
     * milliseconds. For example, 62500000 µs is 62500 ms, which splits into 0 h, 1 min, 2 s and
     * 500 ms and is written 01:02.500, while 3723456000 µs gives 01:02:03.456.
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
        if (hours > 0) {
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
            string += seconds + ".";
        else
            string += "0" + seconds + ".";

        String millis = String.valueOf(milliseconds);
        while (millis.length() < 3)
            millis = "0" + millis;
        string += millis;
        return string;
    }
}
