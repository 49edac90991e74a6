package com.garvelin.android.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Ends a stream after the last byte of an HTTP Range: position is the offset the wrapped stream
 * is at, lastByte the last offset wanted (inclusive; negative reads to the end).
 */
public class RangeInputStream extends FilterInputStream {
    private long position;
    private final long lastByte;

    public RangeInputStream(InputStream in, long position, long lastByte) {
        super(in);
        this.position = position;
        this.lastByte = lastByte;
    }

    @Override
    public int read() throws IOException {
        if (lastByte >= 0 && position > lastByte) {
            return -1;
        }
        int b = super.read();
        if (b >= 0) {
            position++;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (lastByte >= 0) {
            if (position > lastByte) {
                return -1;
            }
            count = (int) Math.min(count, lastByte - position + 1);
        }
        int read = super.read(buffer, offset, count);
        if (read > 0) {
            position += read;
        }
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        position += skipped;
        return skipped;
    }
}
