/*
 * Stand-in for com.google.android.exoplayer2.ExoPlayer (ExoPlayer 2.4.x): the playback state
 * constants and the 2.4 EventListener (seven callbacks; onPositionDiscontinuity has no argument).
 * The player itself is SimpleExoPlayer.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface ExoPlayer {

    /** Not prepared, stopped, or failed. */
    int STATE_IDLE = 1;
    /** Prepared, but not yet able to play from the current position. */
    int STATE_BUFFERING = 2;
    /** Able to play from the current position (plays when playWhenReady is set). */
    int STATE_READY = 3;
    /** Played to the end. */
    int STATE_ENDED = 4;

    /** Player events, all delivered on the main looper. */
    interface EventListener {

        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
    }
}
