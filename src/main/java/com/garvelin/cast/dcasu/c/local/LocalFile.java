/*
 * Wraps one file on the device as a playable media entry, taking its name, absolute path as id,
 * modification time and size from the file.
 */
package com.garvelin.cast.dcasu.c.local;

import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerException;

import java.io.File;

public class LocalFile extends MediaEntry {

    private static final String tag = LocalFile.class.getName();

    public LocalFile(File file, Server2 server, DirectoryInfo parentInformation) throws ServerException {
        // Name, time and length are read once here; for a missing file java.io.File gives 0 for
        // both numbers.
        super(server, parentInformation, file.getName(), file.getAbsolutePath(), file.lastModified(), file.length(), true);

    }

    @Override
    public String getPlaybackUrl() {
        // Playback uses the plain absolute path, with no scheme.
        return new File(getId()).getAbsolutePath();
    }

    @Override
    public boolean isVideo() {
        // Every file reports itself as both video and audio, whatever its type.
        return true;
    }

    @Override
    public boolean isAudio() {
        return true;
    }
}
