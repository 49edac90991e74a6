/*
 * Represents one SMB file as a MediaEntry that always reports itself as audio and never as video.
 * It passes server, parent, name, id, modification time, length and the getDurationFromFile flag
 * straight to MediaEntry.
 */
package com.garvelin.cast.dcasu.smb;

import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.Server2;

class SmbMediaFile extends MediaEntry {
    public SmbMediaFile(Server2 server,
                        DirectoryInfo parent,
                        String fileName,
                        String id,
                        long lastModified,
                        long length,
                        boolean getDurationFromFile) {
        super(server, parent, fileName, id, lastModified, length, getDurationFromFile);
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public boolean isAudio() {
        return true;
    }
}
