package com.garvelin.android.subtitle.subrip;

import com.garvelin.android.subtitle.core.Cue;

/**
 * Cue with start and end times; SubripParser passes microseconds, already offset by its
 * startTimeUs.
 */
public class TimedCue extends Cue {

	private long startTime = -1;
	private long endTime = -1;

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	/**
	 * Creates an instance with alignment and positioning unset.
	 *
	 * @param text The cue text.
	 */
	public TimedCue(CharSequence text, long startTime, long endTime) {
		super(text);
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
