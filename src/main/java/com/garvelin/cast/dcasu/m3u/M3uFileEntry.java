/*
 * Represents one channel from a parsed playlist as a media entry. The constructor hands the
 * channel name and stream address to the base entry, with -1 for both numeric fields, keeps the
 * logo as the poster URL, and parses the address once to settle whether it is streamable. The
 * entry reports itself as neither video nor audio, but always as supported.
 */
package com.garvelin.cast.dcasu.m3u;

import android.util.Log;

import com.garvelin.cast.dcasu.server.MediaEntry;

import java.net.MalformedURLException;
import java.net.URL;

public class M3uFileEntry extends MediaEntry {

    private static final String tag = M3uFileEntry.class.getName();
    private String logo = null;
    private boolean streamable = false;

    public M3uFileEntry(M3uServer server, String filePath, String fileAddress, String logo) {
        super(server, null, filePath, fileAddress, -1L, -1L, false);
        this.logo = logo;
        try {
            URL url = new URL(getAddress());
            String protocol = url.getProtocol();
            if (protocol != null) {
                // Any protocol that begins with http counts, so both http and https give true.
                streamable = protocol.toLowerCase().startsWith("http");
            }
        } catch (MalformedURLException e) {
            // A malformed address is only logged and the entry is still created.
            Log.i(tag, "Unable to parse url " + getAddress(), e);
        }
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public boolean isAudio() {
        return false;
    }

    @Override
    public boolean isStreamable() {
        // True only when the address uses an http protocol. A bad or non-http address gives false.
        return streamable;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String getFileUrl() {
        return getAddress();
    }

    @Override
    public String getPosterUrl() {
        return logo;
    }
}
