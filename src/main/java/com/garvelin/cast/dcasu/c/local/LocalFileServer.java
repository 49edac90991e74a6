/*
 * Exposes the device file system as a browsable server. Browsing requests funnel into
 * createFolder, which lists a directory on a background executor and reports through notifyListed
 * or notifyListingFailed instead of returning the result. Browsing starts either at '/' through
 * connect or at the download folder through ensureConnected, and deleting a directory only
 * re-lists its parent. Files are read by opening their path as a seekable stream. The most
 * recently constructed server is kept in a static field for global access.
 */
package com.garvelin.cast.dcasu.c.local;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.RandomAccessFileStream;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.FolderEntry;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.server.ServerInfo;
import com.garvelin.cast.dcasu.ui.BaseActivity;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class LocalFileServer extends Server2 {
    private static final String tag = LocalFileServer.class.getName();

    public LocalFileServer(Context context, ProtocolManagerBase protocolManagerBase) {
        super(context, protocolManagerBase, new ServerInfo(){
            @Override
            public boolean isAvailable() {
                return false;
            }
        });
        // Each construction overwrites the shared instance, so getInstance returns the latest
        // server, or null before any was built.
        instance = this;
    }

    private static LocalFileServer instance = null;

    public static LocalFileServer getInstance() {
        return instance;
    }

    @Override
    public void createFolder(final FolderEntry directory) throws ServerException {
        // Listing runs off the calling thread; callers get results only through the notify
        // callbacks.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // The folder must be a LocalDirectory; any other type lands in the
                    // ClassCastException branch and is reported as a failed listing.
                    List<ServerEntry> directoryEntries = ((LocalDirectory) directory).listEntries();
                    notifyListed(new DirectoryInfo(directory), directoryEntries);
                } catch (ServerException e) {
                    Log.w(tag, "Error browsing directory " + directory.getId());
                    DCastApplication.reportException2(e);
                    notifyListingFailed(e.getMessage());
                } catch (ClassCastException e) {
                    DCastApplication.reportException2(new Exception("Error casting " + directory, e));
                    notifyListingFailed(e.getMessage());
                }

            }
        };
        t.setDaemon(true);
        DCastApplication.getExecutor2().execute(t);
    }

    @Override
    public MediaEntry getFileByPath(String fileName) throws ServerException {
        // The returned file gets the full chain of ancestor directories as parents, built by
        // getDirectoryForPath.
        return new LocalFile(new File(fileName), this, new DirectoryInfo(getDirectoryForPath(fileName)));
    }

    // Builds the directory containing the path, with its ancestors linked as parents
    @NonNull
    public LocalDirectory getDirectoryForPath(String fileName) {
        // The path must have a parent directory. Example: /sdcard/Movies/a.mp4 gives Movies, whose
        // parent is sdcard, whose parent is '/' with an empty name and no parent, since the
        // recursion stops once the grandparent is null.
        File parentFile = new File(fileName).getParentFile();
        File parentParentFile = parentFile.getParentFile();

        return parentParentFile == null ? new LocalDirectory(this, null, parentFile.getName(), parentFile.getAbsolutePath()) :
                new LocalDirectory(this, new DirectoryInfo(getDirectoryForPath(parentFile.getAbsolutePath())), parentFile.getName(), parentFile.getAbsolutePath());
    }

    @Override
    public InputStream openStream(MediaEntry serverFile, long startFrom, long end) throws ServerException {
        try {
            // The id is the absolute path; a negative startFrom means no seek and a negative end
            // means no limit.
            RandomAccessFileStream ra = new RandomAccessFileStream(new File(serverFile.getId()));
            if (startFrom >= 0) {
                ra.seek(startFrom);
            }
            if (end >= 0) {
                ra.setLimit(end);
            }
            return ra;

        } catch (IOException e) {
            // I/O failures such as a missing file become the base class's connection exception.
            throw toConnectionException(e);
        }
    }

    @Override
    public void listDirectory(DirectoryInfo directory) throws ServerException {
        // A null directory restarts browsing from the root.
        if (directory == null) {
            connect();
        } else {
            // A LocalDirectory is rebuilt from the descriptor's parent, title and path, so the
            // cast in createFolder succeeds.
            createFolder(new LocalDirectory(this, directory.getParent(), directory.getTitle(), directory.getId()));
        }
    }

    @Override
    public void ensureConnected() throws ServerException {
        String downloadFolder = AppConfig.getDownloadFolderPath();
        // The download folder's own parent chain is built first, so the listing can be navigated
        // upward from there.
        LocalDirectory downloadDirectoryParent = getDirectoryForPath(downloadFolder);
        listDirectory(new DirectoryInfo(new DirectoryInfo(downloadDirectoryParent),
                new File(downloadFolder).getName(),
                downloadFolder));
    }

    @Override
    public boolean requiresLogin() {
        return false;
    }

    @Override
    public void connect() throws ServerException {
        // The root descriptor has no parent and '/' as its id.
        listDirectory(new DirectoryInfo(null, getRootFolderTitle(), "/"));
    }

    @Override
    public void showSettings(BaseActivity activity) {
        //Not applicable
    }

    @Override
    public String getDisplayName2() {
        return getContext().getString(R.string.local_files_protocol_name);
    }

    @Override
    public String getHostAddress() {
        return null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_folder_black_24dp;
    }

    @Override
    protected String getUniqueIdSuffix(boolean hideSecureInfo) {
        // Fixed suffix; hideSecureInfo is ignored.
        return "files";
    }

    @Override
    public int getColorResId() {
        return R.color.grey_900;
    }

    @Override
    public void deleteDirectory(DirectoryInfo currentDirectory) throws ServerException {
        // Nothing is removed from disk; the view moves to the parent listing, or to the root when
        // there is no parent.
        if (currentDirectory.getParent() != null) {
            listDirectory(currentDirectory.getParent());
        } else {
            connect();
        }
    }
}
