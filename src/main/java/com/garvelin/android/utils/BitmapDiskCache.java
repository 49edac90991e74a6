/*
 * Stores bitmaps on disk in a DiskLruCache: put compresses each one with the configured format and
 * quality, and get decodes it with BitmapFactory. Each entry holds one value at index 0, which
 * writeBitmap writes and get reads. Failures are swallowed or printed, not thrown, so put returns
 * silently, get yields null and contains yields false.
 */
package com.garvelin.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapDiskCache {
    private final static String TAG = BitmapDiskCache.class.getName();

    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int quality = 70;
    private DiskLruCache diskCache;

    public BitmapDiskCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat,
                           int quality) throws IOException {
        // The directory comes from uniqueName alone, taken as a path. The cache is opened with app
        // version 1, one value per entry and a byte limit of diskCacheSize.
        File diskCacheDir = new File(uniqueName);
        this.diskCache = DiskLruCache.open(diskCacheDir, 1, 1, diskCacheSize);
        this.compressFormat = compressFormat;
        this.quality = quality;
        if (diskCache == null) {
            throw new NullPointerException("Unable to create mDiskCache");
        }
    }

    /**
     * Compresses the bitmap straight into the editor's value-0 stream and returns whether compress
     * succeeded. The stream is closed in every case, so the entry file is complete before put
     * commits or aborts.
     */
    private boolean writeBitmap(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException, FileNotFoundException {
        OutputStream out = null;
        try {
            out =  new BufferedOutputStream(editor.newOutputStream(0), 8192);
            return bitmap.compress(compressFormat, quality, out);
        } finally {
            if (out != null ) {
                out.close();
            }
        }
    }

    public void put(String key, Bitmap data) {
        DiskLruCache.Editor editor = null;
        try {
            // edit returns null while another edit of the same key is still open, and put then
            // writes nothing.
            editor = diskCache.edit(key);
            if (editor == null) {
                return;
            }

            if(writeBitmap(data, editor)) {
                diskCache.flush();
                editor.commit();
            } else {
                // A failed compression, or an IOException, takes the editor.abort() path. An
                // IOException from that call is swallowed, so put never throws IOException.
                editor.abort();
            }
        } catch (IOException e) {
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException e2) {
                // ignored
            }
        }
    }

    public Bitmap get(String key) {
        Bitmap bitmap = null;
        InputStream in = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            // The snapshot keeps the entry's stream open, so it is closed in finally only after
            // decodeStream has read it. If decoding fails, decodeStream gives null and so does
            // get.
            snapshot = diskCache.get(key);
            if (snapshot == null) {
                return null;
            }
            in = snapshot.getInputStream(0);
            if (in != null) {
                BufferedInputStream buffIn =
                        new BufferedInputStream(in, 8192);
                bitmap = BitmapFactory.decodeStream(buffIn);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }

        return bitmap;
    }



    public boolean contains(String key) {
        DiskLruCache.Snapshot snapshot = null;
        try {
            // Opens and at once closes a snapshot, only to test whether the key is present.
            snapshot = diskCache.get(key);
            return snapshot != null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }

        return false;
    }

}
