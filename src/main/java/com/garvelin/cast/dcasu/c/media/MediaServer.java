/*
 * Browses videos known to Android's MediaStore instead of walking the file system. The root lists
 * one folder entry per distinct directory that holds indexed videos, and opening such a folder
 * queries the store again for videos whose path lies under it. Listings run on an RxJava io
 * scheduler and deliver results or errors through notifyListed and notifyListingFailed. Single
 * files are looked up by exact path, and reading opens the file path as a seekable stream.
 */
package com.garvelin.cast.dcasu.c.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.RandomAccessFileStream;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.FolderEntry;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.server.ServerInfo;
import com.garvelin.cast.dcasu.ui.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaServer extends Server2 {
    private static final String tag = MediaServer.class.getSimpleName();
    /**
     * One shared security info object answering false to isAvailable, used by every instance.
     */
    private static final ServerInfo noSecurityOptions = new ServerInfo() {
        @Override
        public boolean isAvailable() {
            return false;
        }
    };

    public MediaServer(Context context, MediaProtocolManager manager) {
        super(context, manager, noSecurityOptions);
    }

    @Override
    public void createFolder(FolderEntry directory) throws ServerException {
        // Nothing is created; the given folder is simply listed.
        DirectoryInfo directoryInformation = new DirectoryInfo(directory);
        listDirectory(directoryInformation);
    }

    @Override
    public void listDirectory(final DirectoryInfo directory) throws ServerException {
        // The root lists the folders holding videos, any other directory lists its videos
        Observable.create(new ObservableOnSubscribe<List<ServerEntry>>() {
            @Override
            public void subscribe(ObservableEmitter<List<ServerEntry>> e) throws Exception {
                try {
                    List<ServerEntry> files;
                    // Only the root aggregates folders; any other descriptor's id is treated as a
                    // directory path to search under.
                    if (directory.isRoot()) {
                        files = queryFolders(directory);
                    } else {
                        files = queryVideos(directory);
                    }
                    e.onNext(files);
                } catch (Throwable t) {
                    Log.w(tag, "Error getting files for " + directory.getId(), t);
                    AppLogger.reportException(t);
                    e.onError(t);
                } finally {
                    // RxJava's emitter drops completion after an error, so this only ends
                    // successful runs.
                    e.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe(new DisposableObserver<List<ServerEntry>>() {
            @Override
            public void onNext(List<ServerEntry> o) {
                onEntries(o);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable t) {
                notifyListingFailed(t.getMessage());
            }

            public void onEntries(List<ServerEntry> serverEntries) {
                notifyListed(directory, serverEntries);
            }
        });
    }

    @NonNull
    private List<ServerEntry> queryVideos(DirectoryInfo directory) {
        Cursor cursor = null;
        try {
            List<ServerEntry> files = new ArrayList<>();
            Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.SIZE};
            String directoryPath = directory.getId();
            // Both DATA constants name the same path column; backslash is declared as the LIKE
            // escape character.
            String selection = MediaStore.Images.Media.DATA + " LIKE ? ESCAPE '\\'";
            // Example: /sdcard/My_Clips becomes /sdcard/My\_Clips/%, so the underscore matches
            // only itself; % also spans slashes, so videos in subfolders are included.
            String[] selectionArgs = new String[]{escapeLike(directoryPath) + "/%"};
            ContentResolver resolver = getContext().getContentResolver();
            cursor = resolver.query(contentUri, projection, selection,
                    selectionArgs, null);
            // query may return null; the list then stays empty.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    MediaEntry serverFile = createFileFromCursor(directory, cursor);
                    // Rows whose path is not an existing regular file are skipped.
                    if (serverFile != null) {
                        files.add(serverFile);
                    }
                }
            }
            return files;
        } finally {
            closeCursor(cursor);
        }
    }

    @Nullable
    private MediaEntry createFileFromCursor(DirectoryInfo directory,
                                            Cursor cursor) {
        // Columns follow the projection order: 0 path, 1 duration, 2 date modified, 3 size.
        String path = cursor.getString(0);
        File f = new File(path);
        MediaEntry serverFile = null;
        if (f.isFile()) {
            // Each number is read on its own, so a failing read leaves only that value at -1 while
            // the others still fill in.
            long duration = -1;
            try {
                duration = cursor.getLong(1);
            } catch (Throwable e) {
                Log.w(tag, "Error getting duration for " + path, e);
                AppLogger.reportException(e);
            }
            long modDate = -1;
            try {
                modDate = cursor.getLong(2);
            } catch (Throwable e) {
                Log.w(tag, "Error getting mod date for " + path, e);
                AppLogger.reportException(e);
            }
            long fileLength = -1;
            try {
                fileLength = cursor.getLong(3);
            } catch (Throwable e) {
                Log.w(tag, "Error getting length for " + path, e);
                AppLogger.reportException(e);
            }

            serverFile = new MediaFile(this, directory, f.getName(), path, modDate, fileLength, duration);
        }
        return serverFile;
    }

    @NonNull
    private List<ServerEntry> queryFolders(DirectoryInfo directory) {
        Cursor cursor = null;
        try {
            List<ServerEntry> files = new ArrayList<>();
            Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // Only the path column is needed, to find each video's directory.
            String[] projection = new String[]{MediaStore.Video.Media.DATA};
            ContentResolver resolver = getContext().getContentResolver();
            cursor = resolver.query(contentUri, projection, null,
                    null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    File f = new File(path);
                    File parentFile = f.getParentFile();
                    String parentPath = parentFile.getAbsolutePath();
                    // Each video yields a folder entry for its parent directory, with the root
                    // descriptor as parent.
                    FolderEntry dir = new FolderEntry(this, directory, parentFile.getName(), parentPath);

                    // Duplicates are dropped through contains, which relies on FolderEntry's
                    // equals and scans the list once per row.
                    if (!files.contains(dir)) {
                        files.add(dir);
                    }
                }
            }
            return files;
        } finally {
            closeCursor(cursor);
        }
    }

    @Override
    public void connect() throws ServerException {
        // Browsing starts from a parentless descriptor with id '/'.
        listDirectory(new DirectoryInfo(null, getRootFolderTitle(), "/"));
    }

    @Override
    public void showSettings(BaseActivity activity) {
        //No settings for this one
    }

    @Override
    public String getDisplayName2() {
        // The display name differs between tablets and phones.
        if (UiUtils.isTablet(getContext())) {
            return getContext().getString(R.string.local_media_protocol_name_tablet);
        } else {
            return getContext().getString(R.string.local_media_protocol_name_phone);
        }
    }

    @Override
    public String getHostAddress() {
        return null;
    }

    @Override
    protected String getUniqueIdSuffix(boolean hideSecureInfo) {
        // Fixed suffix; hideSecureInfo is ignored.
        return "media";
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_phone_android_black_24dp;
    }

    @Override
    public void deleteDirectory(DirectoryInfo currentDirectory) throws ServerException {
        // Nothing is deleted; the view moves to the parent listing, or to the root when there is
        // no parent.
        if (currentDirectory.getParent() != null) {
            listDirectory(currentDirectory.getParent());
        } else {
            connect();
        }
    }

    @Override
    public int getColorResId() {
        return R.color.grey_900;
    }

    @Override
    public MediaEntry getFileByPath(String fileName) throws ServerException {
        MediaEntry file = null;
        Cursor cursor = null;
        try {
            File parentFile = new File(fileName).getParentFile();
            // The parent descriptor has no parent of its own, unlike the chain the file server
            // builds.
            DirectoryInfo parent = new DirectoryInfo(null, parentFile.getName(), parentFile.getAbsolutePath());
            Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.SIZE};
            // Exact path match; only the first row is used, and null is returned when nothing
            // matches or the file is no longer on disk.
            String selection = MediaStore.Images.Media.DATA + " = ?";
            String[] selectionArgs = new String[]{fileName};
            ContentResolver resolver = getContext().getContentResolver();
            cursor = resolver.query(contentUri, projection, selection,
                    selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    file = createFileFromCursor(parent, cursor);
                }
            }
            return file;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Every query closes its cursor here in a finally block, even when the query returned null.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    private static String escapeLike(String value) {
        // Backslash is doubled first, so the escapes added for % and _ are not escaped again; e.g.
        // 50%_off becomes 50\%\_off.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    @Override
    public InputStream openStream(MediaEntry serverFile, long startFrom, long end) throws ServerException {
        try {
            // Same stream handling as the file server: a negative startFrom skips the seek and a
            // negative end skips the limit.
            RandomAccessFileStream ra = new RandomAccessFileStream(new File(serverFile.getId()));
            if (startFrom >= 0) {
                ra.seek(startFrom);
            }
            if (end >= 0) {
                ra.setLimit(end);
            }
            return ra;

        } catch (IOException e) {
            throw toConnectionException(e);
        }
    }

    @Override
    public boolean requiresLogin() {
        return false;
    }
}
