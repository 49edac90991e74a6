/*
 * Wraps one Drive file as a media entry for GoogleDriveServer, which must be its server because
 * getFileUrl casts to it to build an authorized download URL; it reports itself as neither video
 * nor audio.
 */
package com.garvelin.cast.dcasu.gdrive;

import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.server.Server2;

public class DriveFile extends MediaEntry {

    public DriveFile(Server2 server, DirectoryInfo parent, String fileName, String id, long lastModified, long length, boolean getDurationFromFile, long duration) {
        super(server,parent, fileName, id, lastModified, length, getDurationFromFile);
        // A negative duration means unknown; toServerFile passes -1 when Drive gave no duration,
        // so setDuration is skipped.
        if (duration >= 0) {
            setDuration(duration);
        }
    }

    @Override
    public String getFileUrl() throws ServerException {
        return ((GoogleDriveServer)getServer()).getDownloadUrl(this);
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public boolean isAudio() {
        return false;
    }
}
