/*
 * Represents an SMB folder as a FolderEntry, passing server, parent, name and id through
 * unchanged.
 */
package com.garvelin.cast.dcasu.smb;

import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.FolderEntry;
import com.garvelin.cast.dcasu.server.Server2;

public class SmbDirectory extends FolderEntry {
    public SmbDirectory(Server2 server, DirectoryInfo parent, String name, String id) {
        super(server, parent, name, id);
    }
}
