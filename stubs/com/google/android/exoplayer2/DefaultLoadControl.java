/*
 * Stand-in for com.google.android.exoplayer2.DefaultLoadControl (ExoPlayer 2.4.x): how much
 * media the stand-in player reads ahead before it reports READY and stops loading.
 */
package com.google.android.exoplayer2;

public final class DefaultLoadControl {

    /** Bytes read from the media before the player counts as buffered. */
    final int bufferBytes = 256 * 1024;
}
