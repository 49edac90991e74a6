/*
 * Common base for files and folders listed on a server. It ties an entry to its Server2 and parent
 * folder, and keeps the name and the id that the server uses to find the entry.
 */
package com.garvelin.cast.dcasu.server;

import com.garvelin.android.utils.RandomUtils;

public abstract class ServerEntry {
    private Server2 server = null;
    private DirectoryInfo parent = null;
    private String id = null;
    private String fileName = null;
    private long timestamp = -1;

    public ServerEntry(Server2 server, DirectoryInfo parent, String fileName, String id) {
        this.server = server;
        this.parent = parent;
        this.fileName = fileName;
        this.id = id;
        // Set from RandomUtils.nextRandomLong, not from a clock.
        this.timestamp = RandomUtils.nextRandomLong();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Server2 getServer() {
        return server;
    }

    public DirectoryInfo getParent() {
        return parent;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }
}
