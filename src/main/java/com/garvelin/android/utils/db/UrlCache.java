/*
 * Keeps generated URLs by id in a SQLite table for about three hours. init must run first, since
 * every other database method uses the static database it opens. saveUrl writes rows one at a
 * time, saveAll batches them in one transaction, and getUrl reads them back. deleteOldUrls removes
 * expired rows, either inside saveAll or on a background executor after a single save.
 */
package com.garvelin.android.utils.db;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import shared.concurrent.background.tasks.BackgroundExecutor;

import com.garvelin.android.utils.AppConfig;

import java.util.Map;

public class UrlCache {
    private static final String tag = UrlCache.class.getSimpleName();

    private static CacheDbHelper dbHelper = null;
    private static SQLiteDatabase database = null;
    private static final BackgroundExecutor cleanupHandler = new BackgroundExecutor();

    private UrlCache () {}

    /**
     * Calling it again reuses the existing helper and fetches its writable database again.
     */
    public static synchronized void init(Context ctx) {
        if (dbHelper == null) {
            dbHelper = new CacheDbHelper(ctx);
        }
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Each row is saved with cleanup skipped, and expired rows are deleted once at the end, all in
     * the same transaction.
     */
    public static synchronized void saveAll(Map<String, String> generatedURLs) {
        database.beginTransaction();
        for (String id : generatedURLs.keySet()) {
            saveUrl(id, generatedURLs.get(id), true);
        }
        deleteOldUrls();
        database.setTransactionSuccessful();
        database.endTransaction();

    }

    /**
     * Returns the new row id, or -1 if the insert fails. When skipCleanup is false, a deletion is
     * queued even if the insert throws, and it waits for the class lock before running.
     */
    public static synchronized long saveUrl(String id, String url, boolean skipCleanup) {
        long retVal = -1;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("genID", id);
            contentValues.put("url", url);
            contentValues.put("added", System.currentTimeMillis());
            retVal = database.insertWithOnConflict("ampsu", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            if (!skipCleanup) {
                cleanupHandler.execute(new Runnable() {
                    @Override
                    public void run() {
                        deleteOldUrls();
                    }
                });
            }
        }
        return retVal;
    }

    /**
     * Returns the url of the first matching row, or null when no row matches.
     */
    public static synchronized String getUrl(String id) {
        Cursor c = null;
        String retVal = null;
        try {
            c = database.query("ampsu", new String[] {"url"}, "genID = ?", new String[] {id}, null, null, null);
            if (c.moveToNext()) {
                retVal = c.getString(0);
            }
        } finally {
            closeCursor(c);
        }
        return retVal;
    }

    /**
     * Delete urls added more than three hours ago
     */
    public static synchronized void deleteOldUrls() {
        int numberDeleted = 0;
        // The cutoff is three hours back, 3 × 3,600,000 = 10,800,000 ms before now, compared
        // against the millisecond values that saveUrl stores.
        numberDeleted = database.delete("ampsu", "added < ?", new String[] {String.valueOf(System.currentTimeMillis() - 3 * AlarmManager.INTERVAL_HOUR)});
        if (AppConfig.isDebug()) {
            Log.i(tag, "Deleted " + numberDeleted + " old urls");
        }
    }

    public static void closeCursor(Cursor c) {
        if (c != null) {
            c.close();
        }
    }
}
