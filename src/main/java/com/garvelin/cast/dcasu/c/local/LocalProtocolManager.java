/*
 * Registers the 'file' scheme and owns a single LocalFileServer, created with this manager as its
 * protocol manager.
 */
package com.garvelin.cast.dcasu.c.local;

import android.content.Context;

import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;

import java.util.ArrayList;
import java.util.List;

public class LocalProtocolManager extends ProtocolManagerBase {

    private static final String tag = LocalProtocolManager.class.getName();
    /**
     * Filled once in the constructor and returned as is, so every caller sees the same list
     * object.
     */
    private List<Server2> servers = new ArrayList<>();

    public LocalProtocolManager(Context context) {
        super(context);
        servers.add(new LocalFileServer(context, this));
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
        return "file";
    }

    @Override
    public void refresh() {
        // Refreshing only calls the base class's register; the server list is not rebuilt.
        register();
    }

}
