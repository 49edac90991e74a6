package com.garvelin.android.subtitle.webvtt;

import android.text.Layout;

import com.garvelin.android.subtitle.core.Cue;

/**
 * Cue with start and end times in microseconds, held as public final fields rather than behind
 * getters as in TimedCue.
 */
public final class WebvttCue extends Cue {

  /**
   * The start time of the cue in microseconds.
   */
  @SuppressWarnings("WeakerAccess")
  public final long startTime;

  /**
   * The end time of the cue in microseconds.
   */
  @SuppressWarnings("WeakerAccess")
  public final long endTime;

  /**
   * Creates an instance with alignment and positioning unset.
   *
   * @param startTime The start time of the cue in microseconds.
   * @param endTime   The end time of the cue in microseconds.
   * @param text      The text of the cue.
   */
  public WebvttCue(long startTime, long endTime, CharSequence text) {
    // Layout left unset: -1 for line, position and size and a null alignment, as in Cue's
    // text-only constructor.
    this(startTime, endTime, text, -1, -1, null, -1);
  }

  /**
   * @param startTime The start time of the cue in microseconds.
   * @param endTime   The end time of the cue in microseconds.
   * @param text      The text of the cue.
   * @param line      The position of the line. Please base on the description of {@link #line} field.
   * @param position  The position of the cue box within the viewport in the direction orthogonal to
   *                  the line.
   * @param alignment The alignment of the cue text within the cue box.
   * @param size      The size of the cue box.
   */
  @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
  public WebvttCue(
          long startTime,
          long endTime,
          CharSequence text,
          int line,
          int position,
      Layout.Alignment alignment,
          int size) {
    super(text, line, position, alignment, size);
    this.startTime = startTime;
    this.endTime = endTime;
  }

}
