/*
 * Stand-in for com.google.android.exoplayer2.PlaybackParameters (ExoPlayer 2.4.x): playback speed
 * and pitch, passed to onPlaybackParametersChanged.
 */
package com.google.android.exoplayer2;

public final class PlaybackParameters {

    public final float speed;
    public final float pitch;

    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }

    @Override
    public String toString() {
        return "PlaybackParameters(speed=" + speed + ", pitch=" + pitch + ")";
    }
}
