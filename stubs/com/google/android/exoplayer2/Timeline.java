/*
 * Stand-in for com.google.android.exoplayer2.Timeline (ExoPlayer 2.4.x): only the type that
 * onTimelineChanged names; the stand-in player never reports a timeline.
 */
package com.google.android.exoplayer2;

public abstract class Timeline {
}
