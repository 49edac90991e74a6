/*
 * Represents one WebDAV file as a media entry that always reports itself as audio and never as
 * video, passing false for loadLength to the base class.
 */
package com.garvelin.cast.dcasu.server.webdav;

import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.Server2;

public class WebDavFile extends MediaEntry
{

    private static final String LOG_TAG = WebDavFile.class.getName();

    @Override
    public boolean isVideo()
    {
        return false;
    }

    @Override
    public boolean isAudio()
    {
        return true;
    }

    public WebDavFile(Server2 server, DirectoryInfo parent, String name, String id, long modifiedOn, long length)
    {
        super(server, parent, name, id, modifiedOn, length, false);
    }
}
