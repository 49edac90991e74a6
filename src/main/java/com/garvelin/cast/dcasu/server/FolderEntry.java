/*
 * Represents a listed folder on a server; its name is the entry's file name.
 */
package com.garvelin.cast.dcasu.server;

public class FolderEntry extends ServerEntry {
    public FolderEntry(Server2 server, DirectoryInfo parent, String fileName, String id) {
        super(server, parent, fileName, id);
    }

    public String getName() {
        return getFileName();
    }

    @Override
    public boolean equals(Object entry) {
        // Any FolderEntry with the same id is equal, whatever its server or parent.
        return entry instanceof FolderEntry ? ((FolderEntry) entry).getId().equals(getId()) : false;
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
