/*
 * Creates and migrates the SQLite schema behind AppDatabase, stored in dcast.db at schema version
 * 13. A fresh install gets every table from onCreate. An older install runs onUpgrade instead,
 * where each step checks oldVersion so that only the changes newer than that version apply.
 */
package com.garvelin.cast.dcasu.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    public static final String TAG = DatabaseOpenHelper.class.getName();

    public DatabaseOpenHelper(Context context) {
        // Raising this version makes existing installs run onUpgrade, so a new step belongs there
        // and onCreate must be changed to match.
        super(context, "dcast.db", null, 13);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("create table MEDIAIMAGE(_id integer primary key,parsedName text,imageURL text,tvShow boolean,mainColor integer,fontColor integer,titleColor integer);");
        db.execSQL("create table PLAYEDMEDIA(_id integer primary key,serverID text,entryID text,parsedName text,season text,episode text,year text,lastPosition integer,duration integer);");
        db.execSQL("create table FTPSERVER(_id integer primary key,host text,port integer,username text,password text,isFTPS boolean,protocol text,isImplicit boolean,passive boolean DEFAULT 0,isAnonymous boolean DEFAULT 0);");
        db.execSQL("create table WEBDAVSERVER(_id integer primary key,host text,port integer,path text,username text,password text,ssl boolean);");
        db.execSQL("create table SSHSERVER(_id integer primary key,host text,port integer,username text,password text,sftp boolean);");
        db.execSQL("create table M3USERVER(_id integer primary key,address text,displayName text);");
        db.execSQL("create table GDRIVE(accountName text primary key);");
        db.execSQL("create table SERVERVISIBILITY(server_id text);");
        db.execSQL("create table SMBSERVER(_id integer primary key,host text,path text,username text,password text);");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        // A database older than 2 gets FTPSERVER created with passive and isAnonymous already in
        // it. The else-if here and the >= 2 guard below keep those columns from being added twice.
        if (oldVersion < 2) {
            db.execSQL(
                    "create table FTPSERVER(_id integer primary key,host text,port integer,username text,password text,isFTPS boolean,protocol text,isImplicit boolean,passive boolean DEFAULT 0,isAnonymous boolean DEFAULT 0);");
        } else if (oldVersion < 8) {
            db.execSQL("ALTER TABLE FTPSERVER ADD COLUMN passive BOOLEAN DEFAULT 0");
        }
        if (oldVersion < 3) {
            // Unlike onCreate, this step gives duration a default of -1, so upgraded and fresh
            // databases store different values when a save leaves duration out.
            db.execSQL("ALTER TABLE PLAYEDMEDIA ADD COLUMN duration INTEGER DEFAULT -1");
        }
        if (oldVersion < 4) {
            db.execSQL("create table WEBDAVSERVER(_id integer primary key,host text,port integer,path text,username text,password text,ssl boolean);");
        }
        if (oldVersion < 5) {
            db.execSQL("create table SSHSERVER(_id integer primary key,host text,port integer,username text,password text,sftp boolean);");
        }
        // Same pattern as FTPSERVER: a newly created table already has displayName, so only a
        // version 6 database runs the ALTER.
        if (oldVersion < 6) {
            db.execSQL("create table M3USERVER(_id integer primary key,address text,displayName text);");
        } else if (oldVersion < 7) {
            db.execSQL("ALTER TABLE M3USERVER ADD COLUMN displayName TEXT DEFAULT null");
        }
        if(oldVersion < 9) {
            db.execSQL("create table GDRIVE(accountName text primary key);");
        }
        if(oldVersion >= 2 && oldVersion < 10) {
            db.execSQL("ALTER TABLE FTPSERVER ADD COLUMN isAnonymous boolean DEFAULT 0");
        }
        if(oldVersion < 11) {
            db.execSQL("create table SERVERVISIBILITY(server_id text);");
        }
        // A newly created SMBSERVER already includes path, so only a version 12 database needs the
        // ALTER.
        if(oldVersion < 12) {
            db.execSQL("create table SMBSERVER(_id integer primary key,host text,path text,username text,password text);");
        } else if(oldVersion <13) {
            db.execSQL("ALTER TABLE SMBSERVER ADD COLUMN path TEXT DEFAULT null");
        }
    }
}
