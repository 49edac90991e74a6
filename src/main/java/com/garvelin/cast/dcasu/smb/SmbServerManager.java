/*
 * Keeps the SMB servers built from saved database entries and checks connection settings. The
 * constructor registers jcifs's smb URL handler on a background executor and sets slf4j's Android
 * logger options. refresh loads entries off the main thread and wraps each in an SmbUrlUtil, which
 * is used as a Server2. On completion it replaces the list under its lock and calls register, and
 * getServers returns a read-only copy.
 */
package com.garvelin.cast.dcasu.smb;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garvelin.android.utils.AppLogger;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

import jcifs.Config;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.slf4j.impl.HandroidLoggerAdapter;

public class SmbServerManager extends ProtocolManagerBase {
    private static final String logTag = SmbServerManager.class.getSimpleName();
    /**
     * Guarded by its own monitor in getServers and onPostExecute, so it must stay the same object.
     */
    private List<Server2> servers = new ArrayList<>();

    public SmbServerManager(Context context) {
        super(context);
        // Registration runs off the constructing thread; a ConcurrentModificationException from it
        // is logged instead of ending the executor task.
        AppLogger.getApp().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Config.registerSmbURLHandler();
                } catch (ConcurrentModificationException ex) {
                    Log.w(logTag, ex);
                }
            }
        });
        // Disable debug logging for slf4j
        HandroidLoggerAdapter.DEBUG = false;
        // Set the app name for slf4j
        HandroidLoggerAdapter.APP_NAME = "slf4j";

    }

    /**
     * Returns normally only when the share could be listed; a bad URL throws MalformedURLException
     * and a server, path or login failure throws SmbException.
     */
    public static void checkConnection(String host, String path, String userName, String password) throws MalformedURLException, SmbException {
        // The URL carries the user name, password, host and path, and the credentials are also
        // passed to createSmbFile.
        String urlString = SmbUrlUtil.buildUrl(host, userName, password, path);
        SmbFile smbFile = SmbUrlUtil.createSmbFile(urlString, userName, password);
        // Listing the share fails when the server, path or credentials are wrong
        smbFile.listFiles();
    }

    @Override
    public List<Server2> getServers() {
        synchronized (servers) {
            // The copy is taken under the lock, so callers get a snapshot that later refreshes do
            // not change.
            return Collections.unmodifiableList(new ArrayList<Server2>(servers));
        }
    }

    @Override
    public String getName() {
        return "SMB";
    }

    @Override
    public String getScheme() {
        return "smb";
    }

    @Override
    public void refresh() {
        AsyncTask<Void, Void, List<SmbUrlUtil>> task = new AsyncTask<Void, Void, List<SmbUrlUtil>>() {
            @Override
            protected List<SmbUrlUtil> doInBackground(Void... voids) {
                // This local list shadows the servers field; it holds database entries, which are
                // turned into server objects below.
                List<SmbServerEntry> servers = AppDatabase.getSmbServers();
                List<SmbUrlUtil> ret = new ArrayList<>(servers.size());
                for (SmbServerEntry e : servers) {
                    ret.add(new SmbUrlUtil(getContext(), SmbServerManager.this, e));
                }
                return ret;
            }

            @Override
            protected void onPostExecute(List<SmbUrlUtil> newServers) {
                // Runs on the main thread; the old servers are dropped and the new ones added in
                // one locked step, and a null result leaves the list empty.
                synchronized (servers) {
                    servers.clear();
                    if (newServers != null) {
                        servers.addAll(newServers);
                    }
                }
                register();
            }
        };
        // Runs on DCastApplication's executor rather than AsyncTask's default serial one.
        task.executeOnExecutor(DCastApplication.getExecutor2(), new Void[0]);
    }
}
