/*
 * Stand-in for com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist (ExoPlayer
 * 2.4.x; later versions renamed HlsUrl to Variant): a master playlist's variant streams.
 */
package com.google.android.exoplayer2.source.hls.playlist;

import com.google.android.exoplayer2.Format;

import java.util.Collections;
import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {

    /** One #EXT-X-STREAM-INF entry: its URL as written (maybe relative) and its format. */
    public static final class HlsUrl {

        public final String url;
        public final Format format;

        public HlsUrl(String url, Format format) {
            this.url = url;
            this.format = format;
        }
    }

    /** The variants in playlist order. */
    public final List<HlsUrl> variants;

    public HlsMasterPlaylist(String baseUri, List<HlsUrl> variants) {
        super(baseUri);
        this.variants = Collections.unmodifiableList(variants);
    }
}
