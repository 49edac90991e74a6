/*
 * Stores the app's saved media servers, Google Drive account names, server visibility ids, resume
 * positions of played media and cached artwork colors in one SQLite database, through static
 * methods over a shared handle that init fills in. Server, played-media and image saves build a
 * row id by hashing a string made from the row's identifying fields and write with
 * CONFLICT_REPLACE, so saving the same item again overwrites its row instead of adding one. Server
 * passwords are encrypted with CryptoUtils before they are stored, and the read helpers decrypt
 * them while turning each cursor row into a server object by column position. removeServer routes
 * a delete to the right table by the server's runtime type. init must run before any other method,
 * since all of them use the shared handle.
 */
package com.garvelin.cast.dcasu.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.HashUtils;
import com.garvelin.android.utils.crypto.CryptoUtils;
import com.garvelin.cast.dcasu.playback.ApiKeys;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.IdentifiedServerInfo;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.server.webdav.WebDavServerEntry;
import com.garvelin.cast.dcasu.server.ftp.FtpServerConfig;
import com.garvelin.cast.dcasu.m3u.M3uServerEntry;
import com.garvelin.cast.dcasu.smb.SmbServerEntry;
import com.garvelin.cast.dcasu.sftp.SftpServerEntry;
import com.garvelin.cast.dcasu.gdrive.UserServer;
import com.garvelin.cast.dcasu.ui.DCastApplication;
import com.garvelin.filenameparser.ShowMovieInfo;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AppDatabase {
    /**
     * Created once and kept across init calls; it owns the database returned by
     * getWritableDatabase.
     */
    private static DatabaseOpenHelper dbHelper;
    /**
     * Stays null until init runs; every query and write goes through it.
     */
    private static SQLiteDatabase database;

    /**
     * Projection order for SMB reads; readSmbServer reads columns by these positions, so
     * reordering this array changes what it reads.
     */
    private static final String[] smbColumns = {
            "_id",
            "host",
            "path",
            "username",
            "password",
    };

    private static final String mediaImageTable = "MEDIAIMAGE";
    private static final String playedMediaTable = "PLAYEDMEDIA";
    private static final String smbServerTable = "SMBSERVER";

    /**
     * Projection order read by position in readFtpServer; it differs from the table's declared
     * column order.
     */
    private static final String[] ftpColumns = {
            "_id",
            "host",
            "port",
            "username",
            "password",
            "protocol",
            "isFTPS",
            "isImplicit",
            "passive",
            "isAnonymous",
    };
    private static final String ftpServerTable = "FTPSERVER";

    /**
     * Projection order read by position in readWebDavServer.
     */
    private static final String[] webDavColumns = {
            "_id",
            "host",
            "port",
            "path",
            "username",
            "password",
            "ssl",
    };

    /**
     * Projection order read by position in readSshServer.
     */
    private static final String[] sshColumns = {
      "_id",
      "host",
      "port",
      "username",
      "password",
      "sftp",
    };


    /**
     * Projection order read by position in readM3uServer.
     */
    private static final String[] m3uColumns = {
     "_id",
     "address",
     "displayName",
    };

    private static final String m3UServerTable = "M3USERVER";
    private static final String webDavServerTable = "WEBDAVSERVER";
    private static final String sshServerTable = "SSHSERVER";
    private static final String gDriveAccountTable = "GDRIVE";

    private static final String TAG = AppDatabase.class.getName();

    private static final String serverVisibilityTable = "SERVERVISIBILITY";

    private AppDatabase() {

    }

    /**
     * Synchronized so that concurrent first calls build only one helper; later calls reuse it and
     * refresh the handle.
     */
    public static synchronized void init(Context c) {
        if(dbHelper == null) {
            dbHelper = new DatabaseOpenHelper(c);
        }
        database = dbHelper.getWritableDatabase();
    }

    public static List<String> getVisibleServerIds() {
        Cursor c = null;
        List<String> idList = new ArrayList<>();
        try {
            c = database.query(serverVisibilityTable,new String[]{"server_id"},null,null,null,null,null);
            while(c.moveToNext()) {
                idList.add(c.getString(0));
            }
        } finally {
            closeCursor(c);
        }
        return idList;
    }

    /**
     * Removes every row holding this id.
     */
    public static void removeServerVisibility(String serverID) {
        database.delete(serverVisibilityTable,"server_id=?",new String[] {serverID});
    }

    public static void addServerVisibility(String serverID) {
        ContentValues values = new ContentValues();
        values.put("server_id",serverID);
        database.insertWithOnConflict(serverVisibilityTable,null,values,SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static List<String> getGDriveAccounts() {
        Cursor c = null;
        List<String> accountList = new ArrayList<>();
        try {
            c = database.query(gDriveAccountTable,new String[]{"accountName"},null,null,null,null,null);
            while(c.moveToNext()) {
                accountList.add(c.getString(0));
            }
        } finally {
            closeCursor(c);
        }
        return accountList;
    }

    /**
     * A null or empty name is skipped. accountName is the table's primary key, so adding an
     * existing account replaces its row instead of duplicating it.
     */
    public static void addGDriveAccount(String accountName) {
        if(!TextUtils.isEmpty(accountName)) {
            ContentValues values = new ContentValues();
            values.put("accountName",accountName);
            database.insertWithOnConflict(gDriveAccountTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Reached through removeServer for UserServer entries; an empty name is reported instead of
     * deleted.
     */
    private static void removeGDriveAccount(String accountName) {
        if(!TextUtils.isEmpty(accountName)) {
            database.delete(gDriveAccountTable, "accountName=?", new String[]{accountName});
        } else {
            AppLogger.reportException(new Exception("Trying to delete gdrive with empty account " + accountName));
        }
    }

    /**
     * Saving again with the same host, path, username and password yields the same id and replaces
     * the row; changing any of these, the password included, yields a new id and leaves the old
     * row in place.
     */
    public static synchronized void saveSmbServer(String hostName, String path, String username, String password) throws UnsupportedEncodingException, GeneralSecurityException {
        String encPassword = null;
        // A null or empty password is stored as null, and readSmbServer then skips decryption.
        if(!TextUtils.isEmpty(password)) {
            encPassword = CryptoUtils.encrypt(ApiKeys.secretKey, ApiKeys.keyBytes, password);
        }

        String serverAddress = "smb://" + username + ":" + password + "@" + hostName + (path == null ? "" : path);
        long serverId = hashServerId(serverAddress);
        if(path == null) {
            path = "";
        }
        // The stored path always ends in a slash after trimming: null becomes /, and " media "
        // becomes media/.
        if(!path.trim().endsWith("/")) {
            path = path.trim() + "/";
        }

        ContentValues vals = new ContentValues();
        vals.put("_id",serverId);
        vals.put("host",hostName);
        vals.put("path",path);
        vals.put("username",username);
        vals.put("password",encPassword);
        database.insertWithOnConflict(smbServerTable, null, vals, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads by the positions in smbColumns: 0 id, 1 host, 2 path, 3 username, 4 encrypted
     * password. A decryption failure is logged and reported, and the entry is still built with a
     * null password, so one bad row does not stop the list.
     */
    private static SmbServerEntry readSmbServer(Cursor c) {
        String password = null;
        try {
            String passStr = c.getString(4);
            if(!TextUtils.isEmpty(passStr)) {
                password = CryptoUtils.decrypt(ApiKeys.secretKey, ApiKeys.keyBytes, passStr);
            }
        } catch (Throwable e) {
            Log.w(TAG,"Error getting server entry",e);
            DCastApplication.reportException2(e);
        }
        return new SmbServerEntry(c.getLong(0),c.getString(1),
                c.getString(2),
                c.getString(3),password);
    }

    public static synchronized List<SmbServerEntry> getSmbServers() {
        Cursor c = database.query(smbServerTable, smbColumns ,null,null,null,null,null);
        try {
            // The column count is only an initial capacity; the list grows to hold every row.
            List<SmbServerEntry> serverList = new ArrayList<>(c.getColumnCount());
            while(c.moveToNext()) {
                serverList.add(readSmbServer(c));
            }
            return serverList;
        } finally {
            closeCursor(c);
        }
    }

    private static void deleteSmbServer(long id) {
        database.delete(smbServerTable, "_id=?",new String[]{Long.toString(id)});
    }

    public static synchronized void saveFtpServer(String host, int port, String username, String password, String protocol, boolean isSecure, boolean isImplicit, boolean passive, boolean isAnonymous) throws UnsupportedEncodingException, GeneralSecurityException {
        String encPassword = null;
        if(!TextUtils.isEmpty(password)) {
            encPassword = CryptoUtils.encrypt(ApiKeys.secretKey, ApiKeys.keyBytes, password);
        }
        long crc = serverIdForFtp((isSecure ? "ftps" : "ftp"), username, password, host, port);

        ContentValues vals = new ContentValues();
        vals.put("_id",crc);
        vals.put("host",host);
        vals.put("port",Integer.valueOf(port));
        vals.put("username",username);
        vals.put("password",encPassword);
        vals.put("protocol",protocol);
        // Booleans are stored in SQLite as 1 or 0, and readFtpServer turns them back with > 0.
        vals.put("isFTPS",Boolean.valueOf(isSecure));
        vals.put("isImplicit",Boolean.valueOf(isImplicit));
        vals.put("passive",Boolean.valueOf(passive));
        vals.put("isAnonymous",Boolean.valueOf(isAnonymous));
        database.insertWithOnConflict(ftpServerTable, null, vals, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static synchronized void deleteFtpServer(long id) {
        database.delete(ftpServerTable, "_id=?",new String[]{Long.toString(id)});
    }

    /**
     * Positions follow ftpColumns, not the table: the projection has protocol at 5 and isFTPS at
     * 6, although the table declares isFTPS before protocol.
     */
    private static FtpServerConfig readFtpServer(Cursor c) {
        String password = null;
        try {
            String passStr = c.getString(4);
            if(!TextUtils.isEmpty(passStr)) {
                password = CryptoUtils.decrypt(ApiKeys.secretKey, ApiKeys.keyBytes, passStr);
            }
        } catch (Throwable e) {
            Log.w(TAG,"Error getting server entry",e);
            DCastApplication.reportException2(e);
        }
        return new FtpServerConfig(c.getLong(0),c.getString(1),
                c.getInt(2),
                c.getString(3),
                password,c.getString(5),
                c.getInt(6) > 0,
                c.getInt(7) > 0,
                c.getInt(8) > 0,
                c.getInt(9) > 0);
    }

    public static synchronized List<FtpServerConfig> getFtpServers() {
        Cursor c = database.query(ftpServerTable,ftpColumns,null,null,null,null,null);
        try {
            List<FtpServerConfig> list = new ArrayList<>(c.getColumnCount());
            while(c.moveToNext()) {
                list.add(readFtpServer(c));
            }
            return list;
        } finally {
            closeCursor(c);
        }
    }

    private static void closeCursor(Cursor c) {
        if(c != null) {
            c.close();
        }
    }

    /**
     * Used by both FTP and SSH saves; the null path makes the id string end at the port.
     */
    private static long serverIdForFtp(String protocol, String username, String password, String host,int port) {
        return serverIdWithPath(protocol, username, password, host, port,null);
    }

    private static long serverIdWithPath(String protocol, String username, String password, String host,int port, String path) {
        String server = protocol +
                "://" +
                username +
                ":" +
                password +
                "@" +
                host +
                ":" +
                port +
                (path == null ? "" : path);
        return hashServerId(server);
    }

    /**
     * The long that HashUtils.hash returns becomes the row's primary key.
     */
    private static long hashServerId(String server) {
        return HashUtils.hash(server);
    }

    public synchronized static void savePlayedMedia(long id, String server, String fileId,
                                        String parsedName, String season,
                                        String episode, String year,
                                        long lastPosition, long duration) {
        ContentValues vals = new ContentValues();
        vals.put("_id",id);
        vals.put("serverID",server);
        vals.put("parsedName",parsedName);
        vals.put("season",season);
        vals.put("episode",episode);
        vals.put("year",year);
        vals.put("lastPosition",lastPosition);
        // A negative duration is left out. Because REPLACE deletes the old row before it inserts,
        // the column then takes its default instead of keeping an earlier value: NULL in tables
        // made by onCreate, or -1 in tables that gained the column through the version 3 upgrade.
        if(duration >= 0) {
            vals.put("duration", duration);
        }

        database.insertWithOnConflict(playedMediaTable, null, vals, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the stored lastPosition of the row keyed by crc, or -1 when there is no such row.
     */
    public static synchronized long getLastPosition(long crc, String parsedName, String season, String episode, String year) {
        Cursor c = database.query(playedMediaTable,new String[]{"lastPosition"},"_id=?",new String[]{String.valueOf(crc)},null,null,null);
        try {
            if(c.moveToFirst()) {
                return c.getLong(0);
            }
            return -1L;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * The id hashes parsedName together with the TV-show flag, so a movie and a show with the same
     * name keep separate images.
     */
    public static synchronized void saveMediaImage(String parsedName, String imageURL, boolean isTVShow, int backgroundColor, int fontColor, int titleColor) {
        long crc = mediaImageId(parsedName, isTVShow);
        ContentValues vals = new ContentValues();
        vals.put("_id",crc);
        vals.put("parsedName",parsedName);
        vals.put("imageURL",imageURL);
        vals.put("tvShow",isTVShow);
        vals.put("mainColor",backgroundColor);
        vals.put("fontColor",fontColor);
        vals.put("titleColor",titleColor);
        database.insertWithOnConflict(mediaImageTable,null,vals,SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized static MediaImage getMediaImage(String parsedName, boolean isTVShow) {
        logCall("getMediaImage");
        long crc = mediaImageId(parsedName, isTVShow);
        // SQLite matches column names regardless of case, so ImageURL reads the imageURL column.
        // The method returns null when nothing is cached for this name and flag.
        Cursor c = database.query(mediaImageTable,new String[]{"ImageURL","mainColor","fontColor","titleColor"},"_id=?",new String[]{String.valueOf(crc)},null,null,null);
        try {
            if(c.moveToFirst()) {
                return new MediaImage(parsedName,isTVShow,c.getString(0),c.getInt(1),c.getInt(2),c.getInt(3));
            }
            return null;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Logs the method name only while ads are disabled.
     */
    private static void logCall(String methodName) {
        if (DCastApplication.isAdsDisabled()) {
            Log.i(TAG, methodName);
        }
    }

    /**
     * For example, parsedName abc with isTVShow true hashes the string abc:true.
     */
    private static long mediaImageId(String parsedName, boolean isTVShow) {
        return HashUtils.hash(parsedName + ":" + isTVShow);
    }

    public static void savePlayedMediaWithEpisode(long crc, String server, String fileId,
                                              String parsedName, Integer season,
                                              Integer episode, String year,
                                              long lastPosition, long duration) {
        // Season and episode numbers are stored as decimal text and null stays null, matching the
        // text columns of PLAYEDMEDIA.
        savePlayedMedia(crc, server, fileId, parsedName,season != null ? String.valueOf(season) : null, episode != null ? String.valueOf(episode) : null, year, lastPosition, duration);
    }

    /**
     * Files without parsed metadata are not recorded. The row id comes from fileMediaId, which
     * depends only on title, season, episode and year, so the same episode on different servers
     * shares one resume row. The stored name is the lowercased title.
     */
    public static void savePlayedFile(MediaEntry file) {
        ShowMovieInfo nameSeasonAndEpisode = file.getMetadata();
        if(nameSeasonAndEpisode != null) {
            String actualName = nameSeasonAndEpisode.getTitle().toLowerCase();
            Server2 server = file.getServer();
            String serverID = null;
            if(server != null) {
                serverID = server.getUniqueId(true);
            }
            // Falls back to the file's URL when the server gives no id; if that call throws as
            // well, the row is saved with a null serverID.
            if(serverID == null) {
                try {
                    serverID = file.getFileUrl();
                } catch (ServerException e) {
                    Log.w(TAG, "Error getting stream address for " + file, e);
                    AppLogger.reportException(e);
                }
            }
            savePlayedMediaWithEpisode(fileMediaId(file), serverID, file.getEntryId(), actualName, nameSeasonAndEpisode.getSeasonNumber(), nameSeasonAndEpisode.getEpisodeNumber(), nameSeasonAndEpisode.getYear(), file.getPlaybackPosition(), file.getDuration());
        }
    }

    public static long getLastPositionForEpisode(long crc, String parsedName, Integer season, Integer episode, String year) {
        return getLastPosition(crc, parsedName, season != null ? String.valueOf(season) : null, episode != null ? String.valueOf(episode) : null, year);
    }

    /**
     * Returns -1 when there is no metadata. The check has to come first, because fileMediaId
     * dereferences the metadata.
     */
    public static long getFileLastPosition(MediaEntry file) {
        ShowMovieInfo nameSeasonAndEpisode = file.getMetadata();
        if(nameSeasonAndEpisode == null) {
            return -1L;
        }
        String actualName = nameSeasonAndEpisode.getTitle().toLowerCase();
        long crc = fileMediaId(file);
        return getLastPositionForEpisode(crc, actualName, nameSeasonAndEpisode.getSeasonNumber(), nameSeasonAndEpisode.getEpisodeNumber(), nameSeasonAndEpisode.getYear());
    }

    /**
     * Picks the delete by runtime type, and a type that matches none of these is left untouched.
     * Drive accounts are removed by account name rather than by id.
     */
    public static void removeServer(IdentifiedServerInfo server) {
        if(server instanceof FtpServerConfig) {
            deleteFtpServer(server.getId());
        } else if(server instanceof WebDavServerEntry) {
            deleteWebDavServer(server.getId());
        } else if(server instanceof SftpServerEntry) {
            deleteSshServer(server.getId());
        } else if(server instanceof M3uServerEntry) {
            deleteM3uServer(server.getId());
        } else if(server instanceof UserServer) {
            removeGDriveAccount(((UserServer) server).getAccountName());
        } else if(server instanceof SmbServerEntry) {
            deleteSmbServer(((SmbServerEntry)server).getId());
        }
    }

    /**
     * Counts played media entries with more than a minute of position saved,
     * from M3U servers, or without a duration.
     */
    public static int countStalePlayedMedia() {
        Cursor c = database.query(playedMediaTable,new String[] {"count(*)"}, "lastPosition > 60000 OR serverID LIKE 'm3u%' OR duration IS NULL", null, null, null, null);
        try {
            // count(*) always yields exactly one row, so moveToFirst needs no check.
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Returns -1 when the file has no metadata or has no played row. Otherwise it returns the
     * stored duration, which can be the -1 default of upgraded tables.
     */
    public static long getFileDuration(MediaEntry file) {
        if(file.getMetadata() == null) {
            return -1L;
        }
        long crc = fileMediaId(file);
        Cursor c = database.query(playedMediaTable,new String[] {"duration"},"_id=?",new String[]{String.valueOf(crc)},null,null,null);
        try {
            if(c.moveToFirst()) {
                return c.getLong(0);
            }
            return -1L;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Hashes title, season, episode and year. The title is not lowercased here, and episodeName is
     * empty, so the string ends in :e:. For example, title Show, season 1, episode 2 and no year
     * give Show:s:1:e:2:y:null:e:.
     */
    private static long fileMediaId(MediaEntry file) {
        ShowMovieInfo nameSeasonAndEpisode = file.getMetadata();
        String actualName = nameSeasonAndEpisode.getTitle();
        Integer season = nameSeasonAndEpisode.getSeasonNumber();
        Integer episode = nameSeasonAndEpisode.getEpisodeNumber();
        String year = nameSeasonAndEpisode.getYear();
        String seasonStr = season != null ? String.valueOf(season) :null;
        String episodeStr =episode != null ? String.valueOf(episode) :null;
        String episodeName = "";
        return HashUtils.hash(actualName +
                ":s:" + seasonStr +
                ":e:" + episodeStr +
                ":y:" + year +
                (episodeName == null ? "" : ":e:" + episodeName));
    }

    private static synchronized void deleteWebDavServer(long id) {
        database.delete(webDavServerTable, "_id=?",new String[]{Long.toString(id)});
    }

    /**
     * Positions follow webDavColumns: 0 id, 1 host, 2 port, 3 path, 4 username, 5 password, 6 ssl.
     * They are passed to the constructor as id, host, port, ssl, path, username, password.
     * Decryption runs without an empty check, and any failure is logged and leaves the password
     * null.
     */
    private static WebDavServerEntry readWebDavServer(Cursor c) {
        String pass = null;
        try {
            pass = CryptoUtils.decrypt(ApiKeys.secretKey, ApiKeys.keyBytes, c.getString(5));
        } catch (Throwable e) {
            Log.w(TAG,"Error getting server entry",e);
            DCastApplication.reportException2(e);
        }
        return new WebDavServerEntry(c.getLong(0),
                c.getString(1),c.getInt(2),c.getInt(6) > 0,
                c.getString(3),c.getString(4),
                pass);
    }

    public static synchronized List<WebDavServerEntry> getWebDavServers() {
        Cursor c = database.query(webDavServerTable,webDavColumns,null,null,null,null,null);
        try {
            List<WebDavServerEntry> list = new ArrayList<>(c.getColumnCount());
            while(c.moveToNext()) {
                list.add(readWebDavServer(c));
            }
            return list;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * The id is hashed from https or http, username, raw password, host, port and path, so one
     * host saved with two paths gives two rows.
     */
    public static void saveWebDavServer(String hostname, int port, String path, String username, String password, boolean isSecure) throws NoSuchPaddingException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, UnsupportedEncodingException, NoSuchProviderException, InvalidAlgorithmParameterException {
        String pass = CryptoUtils.encrypt(ApiKeys.secretKey, ApiKeys.keyBytes, password);
        long crc = serverIdWithPath(isSecure ? "https" : "http",username,password,hostname,port,path);

        ContentValues vals = new ContentValues();
        vals.put("_id",crc);
        vals.put("host",hostname);
        vals.put("port",Integer.valueOf(port));
        vals.put("path",path);
        vals.put("username",username);
        vals.put("password",pass);
        vals.put("ssl",Boolean.valueOf(isSecure));
        database.insertWithOnConflict(webDavServerTable, null, vals, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void saveSshServer(String hostname, int portNum, String user, String pass, boolean isSftp) throws NoSuchPaddingException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, UnsupportedEncodingException, NoSuchProviderException, InvalidAlgorithmParameterException {
        String password = CryptoUtils.encrypt(ApiKeys.secretKey, ApiKeys.keyBytes, pass);
        long crc = serverIdForFtp((isSftp ? "sftp" : "scp"),user,pass,hostname,portNum);
        ContentValues vals = new ContentValues();
        vals.put("_id",crc);
        vals.put("host",hostname);
        vals.put("port",Integer.valueOf(portNum));
        vals.put("username",user);
        vals.put("password",password);
        vals.put("sftp",Boolean.valueOf(isSftp));
        database.insertWithOnConflict(sshServerTable, null, vals, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static synchronized void deleteSshServer(long id) {
        database.delete(sshServerTable, "_id=?",new String[]{Long.toString(id)});
    }

    /**
     * Positions follow sshColumns: 0 id, 1 host, 2 port, 3 username, 4 password, 5 sftp flag. A
     * failed decrypt leaves the password null.
     */
    private static SftpServerEntry readSshServer(Cursor c) {
        String password = null;
        try {
            password = CryptoUtils.decrypt(ApiKeys.secretKey, ApiKeys.keyBytes, c.getString(4));
        } catch (Throwable e) {
            Log.w(TAG,"Error getting server entry",e);
            DCastApplication.reportException2(e);
        }

        return new SftpServerEntry(c.getLong(0),
                c.getString(1),c.getInt(2),c.getInt(5) > 0,
                c.getString(3),password);
    }

    public static synchronized List<SftpServerEntry> getSshServers() {
        Cursor c = database.query(sshServerTable,sshColumns,null,null,null,null,null);
        try {
            List<SftpServerEntry> list = new ArrayList<>(c.getColumnCount());
            while(c.moveToNext()) {
                list.add(readSshServer(c));
            }
            return list;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * The id hashes the address alone, so saving the same address again only replaces its display
     * name.
     */
    public static void saveM3uServer(String address, String displayName) {
        long crc = hashServerId(address);
        ContentValues vals = new ContentValues();
        vals.put("_id",crc);
        vals.put("address",address);
        vals.put("displayName",displayName);
        database.insertWithOnConflict(m3UServerTable, null, vals, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static synchronized void deleteM3uServer(long id) {
        database.delete(m3UServerTable, "_id=?",new String[]{Long.toString(id)});
    }

    private static M3uServerEntry readM3uServer(Cursor c) {
        // Columns are read as 0 id, 1 address and 2 displayName, matching m3uColumns.
        return new M3uServerEntry(c.getLong(0),c.getString(1),c.getString(2));
    }

    public static synchronized List<M3uServerEntry> getM3uServers() {
        Cursor c = database.query(m3UServerTable,m3uColumns,null,null,null,null,null);
        try {
            List<M3uServerEntry> list = new ArrayList<>(c.getColumnCount());
            while(c.moveToNext()) {
                list.add(readM3uServer(c));
            }
            return list;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Holds the cached artwork for one parsed title: the image URL and colors that getMediaImage
     * reads.
     */
    public static class MediaImage {
        private String parsedName;
        private boolean tvShow;
        private String imageURL;
        private int backgroundColor;
        private int fontColor;
        private final int titleColor;

        public MediaImage(String parsedName, boolean tvShow, String imageURL, int backgroundColor, int fontColor, int titleColor) {
            this.parsedName = parsedName;
            this.tvShow = tvShow;
            this.imageURL = imageURL;
            this.backgroundColor = backgroundColor;
            this.fontColor = fontColor;
            this.titleColor = titleColor;
        }

        public int getFontColor() {
            return fontColor;
        }

        public String getImageURL() {
            return imageURL;
        }
        public int getBackgroundColor() {
            return backgroundColor;
        }
    }
}
