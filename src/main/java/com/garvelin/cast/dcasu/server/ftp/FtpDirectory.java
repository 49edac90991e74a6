/*
 * Lists one remote FTP directory as browsable entries. listEntries borrows the server's shared
 * client and changes its working directory to this folder's id only when it is not already there.
 * It then lists that directory and wraps each subdirectory as a new FtpDirectory and every other
 * entry as an FtpFile, building each child's path from this folder's id. A ServerException from a
 * single entry is logged and that entry is skipped; any other failure is logged and rethrown as
 * ServerException.
 */
package com.garvelin.cast.dcasu.server.ftp;

import android.util.Log;

import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.FolderEntry;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.server.ServerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FtpDirectory extends FolderEntry {
    private static final String TAG = FtpDirectory.class.getName();

    public FtpDirectory(final Server2 server, final DirectoryInfo parent, final String fileName, final String id) {
        super(server, parent, fileName, id);
    }

    public List<ServerEntry> listEntries() throws ServerException {
        List<ServerEntry> entries = new ArrayList<ServerEntry>();
        try {
            FTPClient client = ((FtpServer)getServer()).getClient();
            String currentDir = client.printWorkingDirectory();
            // The shared client keeps its working directory between calls, so the CWD round trip
            // is skipped when it already points here. A null reply is treated as unknown, and the
            // change is made anyway.
            if (currentDir == null || !currentDir.equals(getId())) {
                if (!client.changeWorkingDirectory(getId())) {
                    throw new IOException("Cannot change to " + getId() + ": " + client.getReplyString());
                }
            }
            FTPFile[] files = client.listFiles();
            if (files != null) {
                for (FTPFile file : files) {
                    try {
                        String parentPath = getId();
                        // The root id "/" is emptied so that children become "/music" rather than
                        // "//music". A folder "/music" gives children such as "/music/a.mp3".
                        if ("/".equals(parentPath)) {
                            parentPath = "";
                        }
                        // Anything that is not a directory, such as a link, is treated as a file.
                        if (file.getType() == FTPFile.DIRECTORY_TYPE) {
                            entries.add(new FtpDirectory(getServer(), new DirectoryInfo(this), file.getName(), parentPath + "/" + file.getName()));
                        } else {
                            entries.add(new FtpFile(file, getServer(), parentPath + "/" + file.getName(), new DirectoryInfo(this), file.getName()));
                        }
                    } catch (ServerException ex) {
                        Log.w(TAG, "File must not exist or have other access issues " + getId() + "/" + file.getName());
                    }
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "Error retrieving files of " + getId(), e);
            throw new ServerException(e);
        }
        return entries;
    }
}
