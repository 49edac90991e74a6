/*
 * Stand-in for com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist (ExoPlayer 2.4.x):
 * the common base of master and media playlists, holding the URI the playlist was loaded from.
 */
package com.google.android.exoplayer2.source.hls.playlist;

public abstract class HlsPlaylist {

    /** The playlist's own URI as a string; relative URLs inside it resolve against this. */
    public final String baseUri;

    protected HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
