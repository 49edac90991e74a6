/*
 * Turns one FTP listing entry into a media entry, passing its timestamp as epoch milliseconds and
 * its size in bytes. Every FTP file reports itself as audio and never as video, whatever its name.
 */
package com.garvelin.cast.dcasu.server.ftp;

import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerException;

import org.apache.commons.net.ftp.FTPFile;

public class FtpFile extends MediaEntry {
    private static final String TAG = FtpFile.class.getName();

    public FtpFile(final FTPFile file, final Server2 server,final String absoluteFile, final DirectoryInfo parentInformation, final String fileName) throws ServerException {
        super(server, parentInformation, fileName, absoluteFile, file.getTimestamp().getTimeInMillis(), file.getSize(), false);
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
