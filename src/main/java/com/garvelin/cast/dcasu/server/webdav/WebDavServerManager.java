/*
 * Keeps the list of WebDAV servers saved in the app database. refresh reads the saved entries on
 * the app executor and builds a WebDavServer for each. Then, on the main thread, it replaces the
 * list under its lock and calls register, while getServers hands out copies of that list.
 */
package com.garvelin.cast.dcasu.server.webdav;

import android.content.Context;
import android.os.AsyncTask;

import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebDavServerManager extends ProtocolManagerBase
{

    /**
     * Guarded by synchronizing on the list itself; each refresh replaces its whole contents.
     */
    private List<Server2> servers = new ArrayList<>();

    public WebDavServerManager(Context context)
    {
        super(context);
    }

    @Override
    public List<Server2> getServers()
    {
        // Returns a read-only copy taken under the lock, so later refreshes do not change it.
        synchronized (servers)
        {
            return Collections.unmodifiableList(new ArrayList<Server2>(servers));
        }
    }

    @Override
    public String getName()
    {
        return "WebDav";
    }

    @Override
    public String getScheme()
    {
        return "webdav";
    }

    @Override
    public void refresh()
    {
        AsyncTask<Void, Void, List<WebDavServer>> refresher = new AsyncTask<Void, Void, List<WebDavServer>> ()
        {
            @Override
            protected List<WebDavServer> doInBackground(Void... voids)
            {
                // Runs off the main thread. This local list, read from the database, shadows the
                // field, which is touched only in setServers.
                List<WebDavServerEntry> servers = AppDatabase.getWebDavServers();
                List<WebDavServer> ret = new ArrayList<>(servers.size());
                for (WebDavServerEntry entry : servers)
                {
                    ret.add(new WebDavServer(getContext(), WebDavServerManager.this, entry));
                }
                return ret;
            }

            @Override
            protected void onPostExecute(List<WebDavServer> ftpServers)
            {
                // onPostExecute runs on the main thread, so the swap and the register call happen
                // there.
                setServers(ftpServers);
            }

            protected void setServers(List<WebDavServer> ftpServers)
            {
                synchronized(servers)
                {
                    // Clearing before adding drops any servers deleted from the database since the
                    // last refresh.
                    servers.clear();
                    servers.addAll(ftpServers);
                }
                register();
            }
        };
        refresher.executeOnExecutor(DCastApplication.getExecutor2());
    }
}
