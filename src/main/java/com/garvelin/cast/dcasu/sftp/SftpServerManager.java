/*
 * Keeps the list of SFTP servers built from saved database entries. refresh reads the entries on
 * DCastApplication's executor and wraps each in an SftpServer. It then replaces the list under its
 * lock on the main thread and calls register. getServers hands out a read-only copy, so callers
 * never see the list while it is being replaced.
 */
package com.garvelin.cast.dcasu.sftp;

import android.content.Context;
import android.os.AsyncTask;

import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SftpServerManager extends ProtocolManagerBase {
    /**
     * Guarded by its own monitor in getServers and onPostExecute; reassigning it would break that
     * lock.
     */
    private List<Server2> servers = new ArrayList<>();

    public SftpServerManager(Context context) {
        super(context);
    }

    @Override
    public List<Server2> getServers() {
        synchronized (servers) {
            // The copy is taken under the lock, so the result is a consistent snapshot that later
            // refreshes do not change.
            return Collections.unmodifiableList(new ArrayList<Server2>(servers));
        }
    }

    @Override
    public String getName() {
        return "SFTP";
    }

    @Override
    public String getScheme() {
        return "sftp";
    }

    @Override
    public void refresh() {
        AsyncTask<Void, Void, List<SftpServer>> task = new AsyncTask<Void, Void, List<SftpServer>>() {
            @Override
            protected List<SftpServer> doInBackground(Void... voids) {
                // This local list shadows the servers field; it holds database entries, not
                // servers.
                List<SftpServerEntry> servers = AppDatabase.getSshServers();
                List<SftpServer> ret = new ArrayList<>(servers.size());
                for (SftpServerEntry e : servers
                ) {
                    ret.add(new SftpServer(getContext(), SftpServerManager.this, e));
                }
                return ret;
            }

            @Override
            protected void onPostExecute(List<SftpServer> ftpServers) {
                synchronized (servers) {
                    servers.clear();
                    servers.addAll(ftpServers);
                }
                register();
            }
        };
        task.executeOnExecutor(DCastApplication.getExecutor2(), new Void[0]);
    }
}
