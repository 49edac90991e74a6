/*
 * Keeps the list of Dropbox servers offered to the app: at most one server, present only when a
 * stored token has produced a client. Construction builds the client once and starts a refresh.
 * Each refresh runs on the app executor, rebuilds the list while holding the list's lock, and then
 * calls register. Readers get a copy taken under the same lock, so they never see the list while
 * it is being rebuilt.
 */
package com.garvelin.cast.dcasu.dropbox;

import android.content.Context;
import android.util.Log;

import com.dropbox.core.v2.DbxClientV2;
import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DropboxManager extends ProtocolManagerBase {
    private static final String TAG = DropboxManager.class.getName();
    /**
     * Guarded by its own monitor; it is written only by the refresh task and read through
     * getServers.
     */
    private List<Server2> servers = new ArrayList<Server2>();

    public DropboxManager(Context applicationContext) {
        super(applicationContext);
        initDropbox(applicationContext);
        refresh();

    }

    private void initDropbox(Context context) {
        try {
            // Called for its side effect of building DropboxServer's shared static client when a
            // token exists; the return value is discarded.
            getClient(context);
        } catch (Throwable th) {
            Log.w(TAG, "Unable to init dropbox", th);
            DCastApplication.logException(th);
        }
    }

    /**
     * Returns null when no decryptable token is stored, so callers must check the result.
     */
    public static DbxClientV2 getClient(Context context) {
        if (DropboxServer.hasToken(context)) {
            return DropboxServer.getClient(context);
        }
        return null;
    }

    /**
     * The result is a read-only snapshot of the list, copied under the lock. Later refreshes do
     * not change it.
     */
    @Override
    public List<Server2> getServers() {
        synchronized (servers) {
            return Collections.unmodifiableList(new ArrayList<Server2>(servers));
        }
    }

    private boolean isAuthenticated() {
        return DropboxServer.isLinked(getContext());
    }

    @Override
    public String getName() {
        return "Dropbox";
    }

    @Override
    public String getScheme() {
        return "dropbox";
    }

    @Override
    public void refresh() {
        Thread loader = new Thread() {
            @Override
            public void run() {
                synchronized (servers) {
                    servers.clear();
                    // The client is rebuilt before the link check because isLinked needs a
                    // non-null client as well as a stored token.
                    initDropbox(getContext());
                    if (isAuthenticated()) {
                        // Both constructors make blocking account lookups, which run here on the
                        // executor thread while the lock is held.
                        servers.add(new DropboxServer(getContext(), DropboxManager.this, new DropboxAccount(getContext())));
                    }
                }
                register();
            }
        };

        loader.setDaemon(true);
        DCastApplication.getExecutor2().execute(loader);
    }
}
