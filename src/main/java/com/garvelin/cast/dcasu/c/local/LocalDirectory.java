/*
 * Represents a file-system folder whose id is its absolute path, and lists its children as server
 * entries. Subfolders become further directories of this kind and every other file becomes a local
 * media file, each linked back to this folder as parent.
 */
package com.garvelin.cast.dcasu.c.local;

import android.util.Log;

import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.FolderEntry;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.server.Server2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalDirectory extends FolderEntry {

    private static final String tag = LocalDirectory.class.getName();

    public LocalDirectory(Server2 server, DirectoryInfo parent, String fileName,
                          String id) {
        super(server, parent, fileName, id);
    }

    public List<ServerEntry> listEntries() throws ServerException {
        File[] listFiles = new File(getId()).listFiles();
        List<ServerEntry> files = new ArrayList<>();
        // listFiles yields null when the path is not a readable directory; the method then returns
        // an empty list rather than failing.
        if (listFiles != null) {
            // One parent descriptor is built once and shared by every child entry.
            DirectoryInfo meAsParent = new DirectoryInfo(this);
            for (File file : listFiles) {
                try {
                    if (file.isDirectory()) {
                        files.add(new LocalDirectory(getServer(), meAsParent, file.getName(), file.getAbsolutePath()));
                    } else {
                        files.add(new LocalFile(file, getServer(), meAsParent));
                    }
                } catch (ServerException exception) {
                    // A child that fails to build is logged and skipped, so one bad file does not
                    // abort the whole listing.
                    Log.w(tag, "File must not exist or have other access issues " + file.getAbsolutePath());
                }
            }
        }
        return files;
    }
}
