/*
 * Stand-in for com.google.android.exoplayer2.ExoPlaybackException (ExoPlayer 2.4.x): the error
 * a player reports to onPlayerError; here always a source (loading) error.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(IOException cause) {
        super(cause);
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
