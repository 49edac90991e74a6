package com.garvelin.cast.dcasu.sftp;

import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.MediaEntry;

public class SftpFile extends MediaEntry {
    private static final String logTag = SftpFile.class.getName();

    public SftpFile(SftpServer SFTPServer, DirectoryInfo directory, net.a.b.c.a_2 attrs, String name, String id) {
        super(SFTPServer, directory, name, id, attrs.c() * 1000L, attrs.a(), false);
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
