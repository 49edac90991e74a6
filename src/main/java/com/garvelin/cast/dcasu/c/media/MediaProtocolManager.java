/*
 * Registers the 'media' scheme and owns a single MediaServer, created with this manager as its
 * protocol manager.
 */
package com.garvelin.cast.dcasu.c.media;

import android.content.Context;

import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;

import java.util.ArrayList;
import java.util.List;

public class MediaProtocolManager extends ProtocolManagerBase {

    private static final String tag = MediaProtocolManager.class.getName();
    /**
     * Filled once in the constructor and returned as is by getServers, so callers share this list.
     */
    private List<Server2> servers = new ArrayList<>();

    public MediaProtocolManager(Context context) {
        super(context);
        servers.add(new MediaServer(context, this));
    }

    @Override
    public List<Server2> getServers() {
        return servers;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getScheme() {
        return "media";
    }

    @Override
    public void refresh() {
        // Refreshing only calls the base class's register; no new server is created.
        register();
    }

}
