package com.garvelin.cast.dcasu.server;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.garvelin.android.utils.HashUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import java.util.List;

public abstract class ProtocolManagerBase {
    private static final String TAG = ProtocolManagerBase.class.getName();
    private final Context context;

    public ProtocolManagerBase(Context context) {
        this.context = context;
    }

    protected String stripPrefix(String uniqueId) {
        return uniqueId.substring(getUriPrefix().length());
    }

    public abstract String getScheme();

    public Context getContext() {
        return context;
    }

    public abstract List<Server2> getServers();

    public Server2 findServer(String uniqueId) {
        Server2 ret = null;

        for (Server2 server2 : getServers()) {
            if (server2.getUniqueId(false).equals(uniqueId)) {
                ret = server2;
                break;
            }
        }

        return ret;
    }

    public Server2 findServerByHash(String serverId) {
        List<Server2> servers = getServers();
        Server2 ret = null;

        for (Server2 server2 : servers) {
            // Hashes each server's unmasked id; when hashing fails the result is null, which never
            // equals serverId.
            if (serverId.equals(calculateSha1(server2.getUniqueId(false)))) {
                ret = server2;
                break;
            }
        }

        return ret;
    }

    protected String calculateSha1(String uniqueId) {
        String hash = null;

        try {
            hash = HashUtils.sha1(uniqueId);
        } catch (Throwable e) {
            // Failures are logged and reported, and the method returns null.
            Log.w(TAG, "Error calculating sha1.", e);
            DCastApplication.reportException2(e);
        }

        return hash;
    }

    @NonNull
    public abstract String getName();

    public abstract void refresh();

    protected void register() {
        UiUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                ServerRegistry.getInstance().notifyManagerRegistered(ProtocolManagerBase.this);
            }
        });
    }

    public String getUriPrefix() {
        return getScheme() + "://";
    }
}
