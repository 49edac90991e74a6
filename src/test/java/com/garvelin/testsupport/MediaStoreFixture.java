package com.garvelin.testsupport;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.Robolectric;

/**
 * The device's media store under Robolectric: a provider for the "media" authority that keeps the
 * video rows inserted through the content resolver in an in-memory SQLite table, so the app's
 * MediaStore.Video queries (projection, selection, order) run on them as on a device.
 */
public class MediaStoreFixture extends ContentProvider {
    private SQLiteDatabase videos;

    /** Registers the provider for this test's content resolver. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreFixture.class, MediaStore.AUTHORITY);
    }

    /** Inserts a video row for the file, as the media scanner would. */
    public static void addVideo(Context context, File file, long durationMs) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        row.put(MediaStore.Video.Media.DURATION, durationMs);
        row.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(MediaStore.Video.Media.SIZE, file.length());
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
    }

    @Override
    public boolean onCreate() {
        videos = SQLiteDatabase.create(null);
        videos.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " duration INTEGER, date_modified INTEGER, _size INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return videos.query("video", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, videos.insert("video", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return videos.update("video", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return videos.delete("video", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
