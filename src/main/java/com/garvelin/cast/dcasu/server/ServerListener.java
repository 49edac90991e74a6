package com.garvelin.cast.dcasu.server;

import java.util.List;

/**
 * ServerRegistry calls these while holding its listener lock.
 */
public interface ServerListener {
    void onListed(Server2 server, DirectoryInfo directory, List<ServerEntry> files);
    void onListingFailed(Server2 server, String errorMessage);

    void onManagerRegistered(ProtocolManagerBase manager);
}
