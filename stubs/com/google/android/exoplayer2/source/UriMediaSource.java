/*
 * Helper of the ExoPlayer 2.4.x media source stand-ins (no 2.4 counterpart): a source for one URI,
 * read through a DefaultDataSourceFactory, that tracks the stream it has open so releaseSource can
 * close it.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public abstract class UriMediaSource implements MediaSource {

    protected final Uri uri;
    private final DefaultDataSourceFactory dataSourceFactory;
    private volatile InputStream openStream;
    private volatile boolean released;

    protected UriMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    protected InputStream open(Uri mediaUri) throws IOException {
        if (released) {
            throw new IOException("Source released");
        }
        InputStream inputStream = dataSourceFactory.open(mediaUri);
        openStream = inputStream;
        if (released) {
            inputStream.close();
            throw new IOException("Source released");
        }
        return inputStream;
    }

    /** Fills buffer from the stream as far as it goes and closes it; returns the count read. */
    protected static int readUpTo(InputStream inputStream, byte[] buffer) throws IOException {
        int total = 0;
        try {
            int read;
            while (total < buffer.length
                    && (read = inputStream.read(buffer, total, buffer.length - total)) >= 0) {
                total += read;
            }
        } finally {
            inputStream.close();
        }
        return total;
    }

    /** Resolves a URL written in a playlist or manifest against the URI it came from. */
    protected static Uri resolve(Uri base, String url) throws IOException {
        try {
            return Uri.parse(URI.create(base.toString()).resolve(url.trim()).toString());
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad URL " + url, e);
        }
    }

    @Override
    public void releaseSource() {
        released = true;
        InputStream inputStream = openStream;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
                // Closing only aborts the load.
            }
        }
    }
}
