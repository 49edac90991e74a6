/*
 * Opens the cache database file and, on first creation, makes the one table that UrlCache reads
 * and writes: an autoincrement _id plus genID, url and added columns.
 */
package com.garvelin.android.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CacheDbHelper extends SQLiteOpenHelper {

    public static final String tag = CacheDbHelper.class.getName();

    private static final int DATABASE_VERSION = 1;

    public CacheDbHelper(Context context) {
        super(context, "ibshared.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("create table ampsu(_id integer primary key autoincrement not null,genID text,url text,added datetime);");
    }

    /**
     * Runs only when DATABASE_VERSION rises above the stored version; it logs both versions and
     * changes no schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.w(tag, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
    }
}
