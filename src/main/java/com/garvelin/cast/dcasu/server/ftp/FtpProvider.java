/*
 * Supplies the FTP servers stored in the app database. refresh reads the stored configurations on
 * the app executor and builds one FtpServer per configuration. Back on the main thread, it
 * replaces the held list under that list's lock and then calls register(). getServers hands out
 * snapshot copies taken under the same lock, so readers never see a list that is half replaced.
 */
package com.garvelin.cast.dcasu.server.ftp;

import android.content.Context;
import android.os.AsyncTask;

import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FtpProvider extends ProtocolManagerBase {
    private static final String TAG = FtpProvider.class.getName();

    /**
     * This list is guarded by synchronizing on the list itself, and its contents are replaced
     * wholesale on each refresh.
     */
    private List<Server2> servers = new ArrayList<>();

    public FtpProvider(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    public List<Server2> getServers() {
        // A read-only copy taken under the lock, so a later refresh does not change it.
        synchronized (servers) {
            return Collections.unmodifiableList(new ArrayList<Server2>(servers));
        }
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.ftp_protocol_name);
    }

    @Override
    public String getScheme() {
        return "FTP";
    }

    @Override
    public void refresh() {
        AsyncTask<Void,Void,List<FtpServer>> task = new AsyncTask<Void,Void,List<FtpServer>>() {
            @Override
            protected List<FtpServer> doInBackground(Void... voids) {
                return loadInBackground(voids);
            }

            @Override
            protected void onPostExecute(List<FtpServer> ftpServers) {
                applyServers(ftpServers);
            }

            protected List<FtpServer> loadInBackground(Void... params) {
                // The database read and the FtpServer construction both happen here, off the main
                // thread. Building an FtpServer only copies settings and opens no connection.
                final List<FtpServerConfig> servers = AppDatabase.getFtpServers();
                List<FtpServer> ret = new ArrayList<>(servers.size());
                for(FtpServerConfig entry :  servers) {
                    ret.add(new FtpServer(getContext(), FtpProvider.this, entry));
                }
                return ret;
            }

            protected void applyServers(List<FtpServer> ftpServers) {
                // Clearing and refilling happen inside one lock, so getServers returns either the
                // old set or the new one, never an empty or partial list.
                synchronized (servers) {
                    servers.clear();
                    servers.addAll(ftpServers);
                }
                // register is called outside the lock, after the new list is in place, so anything
                // it triggers reads the refreshed servers.
                register();
            }
        };
        // The task runs on the application's shared executor rather than on AsyncTask's default
        // serial queue.
        task.executeOnExecutor(DCastApplication.getExecutor2());
    }
}
