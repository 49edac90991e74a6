// Stands in for the obfuscated DiskLruCache names (com.c.a.a_2 = com.jakewharton.disklrucache.DiskLruCache,
// a_2.a_3 = its Editor, a_2.c_2 = its Snapshot): a thin adapter handing every call on to the served
// com.jakewharton:disklrucache:2.0.2.
package com.c.a;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class a_2 {
    private final DiskLruCache cache;

    private a_2(DiskLruCache cache) {
        this.cache = cache;
    }

    /** DiskLruCache.open(directory, appVersion, valueCount, maxSize). */
    public static a_2 a(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        return new a_2(DiskLruCache.open(directory, appVersion, valueCount, maxSize));
    }

    /** DiskLruCache.edit(key); null when another edit is in progress. */
    public a_3 b(String key) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        return editor == null ? null : new a_3(editor);
    }

    /** DiskLruCache.get(key); null on a miss. */
    public c_2 a(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        return snapshot == null ? null : new c_2(snapshot);
    }

    /** DiskLruCache.flush(). */
    public void a() throws IOException {
        cache.flush();
    }

    /** DiskLruCache.Editor. */
    public static final class a_3 {
        private final DiskLruCache.Editor editor;

        a_3(DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        /** Editor.newOutputStream(index). */
        public OutputStream a(int index) throws IOException {
            return editor.newOutputStream(index);
        }

        /** Editor.commit(). */
        public void a() throws IOException {
            editor.commit();
        }

        /** Editor.abort(). */
        public void b() throws IOException {
            editor.abort();
        }
    }

    /** DiskLruCache.Snapshot. */
    public static final class c_2 implements Closeable {
        private final DiskLruCache.Snapshot snapshot;

        c_2(DiskLruCache.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        /** Snapshot.getInputStream(index). */
        public InputStream a(int index) {
            return snapshot.getInputStream(index);
        }

        /** Snapshot.close(). */
        @Override
        public void close() {
            snapshot.close();
        }
    }
}
