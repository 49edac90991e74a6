/*
 * Stand-in for com.google.android.exoplayer2.source.ExtractorMediaSource (ExoPlayer 2.4.x;
 * removed in later versions): a single media file. The stand-in reads the start of the file and
 * decodes nothing, so the duration is not known.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;

public final class ExtractorMediaSource extends UriMediaSource {

    /** eventHandler and eventListener may be null, as the callers pass them. */
    public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory,
            ExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
        super(uri, dataSourceFactory);
    }

    @Override
    public long load(int bufferBytes) throws IOException {
        if (readUpTo(open(uri), new byte[bufferBytes]) <= 0) {
            throw new IOException("No media data at " + uri);
        }
        return -1;
    }
}
