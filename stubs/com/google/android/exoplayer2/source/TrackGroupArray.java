/*
 * Stand-in for com.google.android.exoplayer2.source.TrackGroupArray (ExoPlayer 2.4.x): the track
 * groups of the media being played.
 */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {

    public static final TrackGroupArray EMPTY = new TrackGroupArray();

    public final int length;
    private final TrackGroup[] trackGroups;

    public TrackGroupArray(TrackGroup... trackGroups) {
        this.trackGroups = trackGroups;
        this.length = trackGroups.length;
    }

    public TrackGroup get(int index) {
        return trackGroups[index];
    }
}
