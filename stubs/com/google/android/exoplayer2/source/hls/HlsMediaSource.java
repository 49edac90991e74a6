/*
 * Stand-in for com.google.android.exoplayer2.source.hls.HlsMediaSource (ExoPlayer 2.4.x): an HLS
 * stream. The stand-in parses the playlist (for a master playlist, its first variant's), reads
 * the start of the first segment, and takes the duration from the segments when the playlist has
 * an end tag.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.UriMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;

public final class HlsMediaSource extends UriMediaSource {

    /** eventHandler and eventListener may be null, as the callers pass them. */
    public HlsMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory,
            Handler eventHandler, Object eventListener) {
        super(uri, dataSourceFactory);
    }

    @Override
    public long load(int bufferBytes) throws IOException {
        Uri playlistUri = uri;
        HlsPlaylist playlist = parse(playlistUri);
        if (playlist instanceof HlsMasterPlaylist) {
            HlsMasterPlaylist master = (HlsMasterPlaylist) playlist;
            if (master.variants.isEmpty()) {
                throw new IOException("No variants in " + uri);
            }
            playlistUri = resolve(playlistUri, master.variants.get(0).url);
            playlist = parse(playlistUri);
        }
        if (!(playlist instanceof HlsMediaPlaylist)) {
            throw new IOException("Not a media playlist: " + playlistUri);
        }
        HlsMediaPlaylist media = (HlsMediaPlaylist) playlist;
        long durationUs = 0;
        for (HlsMediaPlaylist.Segment segment : media.segments) {
            durationUs += segment.durationUs;
        }
        if (!media.segments.isEmpty()) {
            Uri segmentUri = resolve(playlistUri, media.segments.get(0).url);
            if (readUpTo(open(segmentUri), new byte[bufferBytes]) <= 0) {
                throw new IOException("No media data at " + segmentUri);
            }
        }
        return media.hasEndTag ? durationUs / 1000 : -1;
    }

    private HlsPlaylist parse(Uri playlistUri) throws IOException {
        InputStream inputStream = open(playlistUri);
        try {
            return new HlsPlaylistParser().parse(playlistUri, inputStream);
        } catch (NumberFormatException e) {
            throw new IOException("Malformed playlist " + playlistUri, e);
        } finally {
            inputStream.close();
        }
    }
}
