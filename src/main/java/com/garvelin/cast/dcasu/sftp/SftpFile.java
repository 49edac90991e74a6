/*
 * Wraps one SFTP listing or stat result as a media entry that always reports itself as audio and
 * never as video.
 */
package com.garvelin.cast.dcasu.sftp;

import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.MediaEntry;

import net.schmizz.sshj.sftp.FileAttributes;

public class SftpFile extends MediaEntry {
    private static final String logTag = SftpFile.class.getName();

    public SftpFile(SftpServer SFTPServer, DirectoryInfo directory, FileAttributes attrs, String name, String id) {
        // SFTP gives the modification time in seconds and MediaEntry gets milliseconds, so 1,000 s
        // becomes 1,000,000 ms; the final false goes to the parameter SmbMediaFile passes as
        // getDurationFromFile.
        super(SFTPServer, directory, name, id, attrs.getMtime() * 1000L, attrs.getSize(), false);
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
