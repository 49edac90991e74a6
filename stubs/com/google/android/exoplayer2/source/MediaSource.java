/*
 * Stand-in for com.google.android.exoplayer2.source.MediaSource (ExoPlayer 2.4.x): the media a
 * player is prepared with. load is the stand-in player's hook in place of 2.4's periods.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /**
     * Opens the media and reads up to bufferBytes of it; blocking, called off the main thread.
     * Returns the duration in ms, or -1 when it is not known (live streams, plain files).
     */
    long load(int bufferBytes) throws IOException;

    /** Closes what a load left open; a load in progress then fails. */
    void releaseSource();
}
