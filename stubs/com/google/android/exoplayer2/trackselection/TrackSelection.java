/*
 * Stand-in for com.google.android.exoplayer2.trackselection.TrackSelection (ExoPlayer 2.4.x): the
 * track chosen for one renderer.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

public interface TrackSelection {

    Format getSelectedFormat();
}
