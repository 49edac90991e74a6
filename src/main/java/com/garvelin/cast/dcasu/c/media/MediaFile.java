/*
 * A media entry for a file found in the media index, carrying the size and modification time from
 * that index and, when known, its duration.
 */
package com.garvelin.cast.dcasu.c.media;

import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.Server2;

import java.io.File;

public class MediaFile extends MediaEntry {

    public MediaFile(Server2 server, DirectoryInfo parent, String fileName, String id,
                     long lastModified, long length, long duration) {
        // A negative duration means unknown; the base constructor receives that as its last flag,
        // and only a known value is stored, so -1 sets nothing while 5000 is set.
        super(server, parent, fileName, id, lastModified, length, duration < 0);
        if (duration >= 0) {
            setDuration(duration);
        }
    }


    @Override
    public String getPlaybackUrl() {
        // The id is a file path, so playback uses its absolute form.
        return new File(getId()).getAbsolutePath();
    }

    @Override
    public boolean isVideo() {
        return true;
    }

    @Override
    public boolean isAudio() {
        return true;
    }
}
