/*
 * Callbacks from ServerRegistry for finished or failed folder listings and for each newly
 * registered protocol manager.
 */
package com.garvelin.cast.dcasu.server;

import java.util.List;

public interface ServerListener {
    void onDirectoryLoaded(Server2 server, DirectoryInfo directory, List<ServerEntry> files);
    void onDirectoryError(Server2 server, String errorMessage);

    void onServerRegistryChanged(ProtocolManagerBase manager);
}
