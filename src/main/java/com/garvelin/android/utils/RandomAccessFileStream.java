/*
 * Adapts a RandomAccessFile to the InputStream interface, passing reads, seeking and closing
 * straight to the wrapped file. An optional limit changes only the count that available() reports;
 * reads are not checked against it. reset() clears the limit and rewinds to offset zero.
 */
package com.garvelin.android.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileStream extends InputStream {
    private final RandomAccessFile       file;
    /**
     * A negative value means no limit, so available() measures up to the end of the file.
     */
    private       long                   limit = -1;

    public RandomAccessFileStream( RandomAccessFile file ) {
        this.file = file;
    }

    public RandomAccessFileStream( File file ) throws FileNotFoundException {
        this( new RandomAccessFile( file, "r" ) );
    }

    public int read() throws IOException {
        return file.read();
    }

    public int read( byte[] b ) throws IOException {
        return file.read( b );
    }

    public int read( byte[] b, int off, int len ) throws IOException {
        return file.read( b, off, len );
    }

    public int available() throws IOException {
        // Remaining bytes are counted from the smaller of limit and file length. For example, a
        // limit of 100, a length of 500 and a pointer at 40 give 60. A pointer past the end gives
        // 0, and the result is capped at Integer.MAX_VALUE before the int cast.
        return (int) Math.min( Integer.MAX_VALUE, Math.max( ( limit >= 0 ? Math.min( limit, file.length() ) : file.length() ) - file.getFilePointer(), 0 ) );
    }

    public synchronized void reset() throws IOException {
        limit = -1;
        file.seek( 0 );
    }

    public void close() throws IOException {
        file.close();
    }

    public void seek( long pos ) throws IOException {
        file.seek( pos );
    }

    public void setLimit( long limit ) {
        this.limit = limit;
    }
}
