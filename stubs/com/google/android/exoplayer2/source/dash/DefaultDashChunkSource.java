/*
 * Stand-in for com.google.android.exoplayer2.source.dash.DefaultDashChunkSource (ExoPlayer 2.4.x):
 * only its Factory, which DashMediaSource takes to build the chunk sources of each period. The
 * stand-in's DashMediaSource reads the manifest itself and has no use for it.
 */
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class DefaultDashChunkSource {

    private DefaultDashChunkSource() {
    }

    public static final class Factory {

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }
    }
}
