/*
 * Supplies the M3U protocol's servers, one for each playlist record stored in the app database.
 * refresh reads the records and builds the servers on the shared executor. Then onPostExecute,
 * which AsyncTask runs on the main thread, replaces the contents of the shared list under its lock
 * and calls register. getServers copies the same list under the same lock, so a caller sees either
 * the old set of servers or the new one, never a half-filled list.
 */
package com.garvelin.cast.dcasu.m3u;

import android.content.Context;
import android.os.AsyncTask;

import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class M3uManager extends ProtocolManagerBase {

    /**
     * Guarded by synchronizing on the list itself, and empty until the first refresh finishes.
     */
    private List<Server2> servers = new ArrayList<>();

    public M3uManager(Context context) {
        super(context);
    }

    @Override
    public List<Server2> getServers() {
        // The returned list is a read-only copy taken under the lock; later refreshes do not
        // change it.
        synchronized (servers) {
            return Collections.unmodifiableList(new ArrayList<Server2>(servers));
        }
    }

    @Override
    public String getName() {
        return "M3U";
    }

    @Override
    public String getScheme() {
        return "m3u";
    }

    @Override
    public void refresh() {
        AsyncTask<Void, Void, List<M3uServer>> refreshTask = new AsyncTask<Void, Void, List<M3uServer>>() {
            @Override
            protected List<M3uServer> doInBackground(Void... voids) {
                List<M3uServerEntry> m3uServers = AppDatabase.getM3uServers();
                final List<M3uServer> ret = new ArrayList<>(m3uServers.size());
                for (M3uServerEntry e : m3uServers) {
                    ret.add(new M3uServer(M3uManager.this, e.getAddress(), e.getDisplayName(), e));
                }
                return ret;
            }

            @Override
            protected void onPostExecute(List<M3uServer> ftpServers) {
                synchronized (servers) {
                    // Clearing and refilling under one lock keeps getServers from copying a partly
                    // rebuilt list.
                    servers.clear();
                    servers.addAll(ftpServers);
                }
                // register is called only once the list holds the new servers.
                register();
            }
        };
        refreshTask.executeOnExecutor(DCastApplication.getExecutor2());
    }
}
