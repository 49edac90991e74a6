/*
 * Stand-in for com.google.android.exoplayer2.source.dash.DashMediaSource (ExoPlayer 2.4.x): a DASH
 * stream. The stand-in reads the manifest and takes the duration from its
 * mediaPresentationDuration; a dynamic (live) manifest has none.
 */
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.UriMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DashMediaSource extends UriMediaSource {

    private static final int MAX_MANIFEST_BYTES = 1024 * 1024;
    private static final Pattern DURATION =
            Pattern.compile("mediaPresentationDuration\\s*=\\s*\"([^\"]+)\"");

    /** The handler and listener may be null, as the callers pass them. */
    public DashMediaSource(Uri manifestUri, DefaultDataSourceFactory manifestDataSourceFactory,
            DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler, Object eventListener) {
        super(manifestUri, manifestDataSourceFactory);
    }

    @Override
    public long load(int bufferBytes) throws IOException {
        byte[] buffer = new byte[MAX_MANIFEST_BYTES];
        int length = readUpTo(open(uri), buffer);
        String manifest = new String(buffer, 0, length, StandardCharsets.UTF_8);
        if (!manifest.contains("<MPD")) {
            throw new IOException("Not a DASH manifest: " + uri);
        }
        Matcher matcher = DURATION.matcher(manifest);
        if (manifest.contains("type=\"dynamic\"") || !matcher.find()) {
            return -1;
        }
        try {
            return Duration.parse(matcher.group(1)).toMillis();
        } catch (DateTimeParseException e) {
            return -1;
        }
    }
}
