/*
 * Process-wide registry of protocol managers and of listeners for server events. initialize
 * creates the single instance once and leaves building the managers to a post on the main handler,
 * so the manager list stays empty until that post runs; getInstance returns null before initialize
 * has been called. Lookups ask the managers in registration order and take the first match.
 * Notifications are delivered while the listener lock is held.
 */
package com.garvelin.cast.dcasu.server;

import android.content.Context;
import android.util.Log;

import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.dcasu.server.dlna.DlnaServerManager;
import com.garvelin.cast.dcasu.dropbox.DropboxManager;
import com.garvelin.cast.dcasu.server.ftp.FtpProvider;
import com.garvelin.cast.dcasu.gdrive.GoogleDriveProtocolManager;
import com.garvelin.cast.dcasu.c.local.LocalProtocolManager;
import com.garvelin.cast.dcasu.m3u.M3uManager;
import com.garvelin.cast.dcasu.c.media.MediaProtocolManager;
import com.garvelin.cast.dcasu.sftp.SftpServerManager;
import com.garvelin.cast.dcasu.smb.SmbServerManager;
import com.garvelin.cast.dcasu.server.webdav.WebDavServerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerRegistry {
    private static final String TAG = ServerRegistry.class.getName();
    private static ServerRegistry instance;
    private final List<ProtocolManagerBase> managers = new ArrayList<>();
    private List<ServerListener> listeners = new ArrayList<>();
    private Context context = null;

    private ServerRegistry(Context context) {
        this.context = context;
    }

    public static synchronized ServerRegistry initialize(final Context context) {
        if (instance == null) {
            instance = new ServerRegistry(context);
            // The managers are built on the main thread after this call returns; a later call to
            // initialize returns the existing instance and ignores its context.
            UiUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    instance.registerManagers(context);
                }
            });
        }

        return instance;
    }

    public static synchronized ServerRegistry getInstance() {
        return instance;
    }

    public List<ProtocolManagerBase> getManagers() {
        synchronized (managers) {
            // A read-only view over the live list, so managers added later appear in it; callers
            // cannot add or remove entries through it.
            return Collections.unmodifiableList(managers);
        }
    }

    private void registerManagers(Context context) {
        // Order matters: findServer and findServerByHash return the first manager's match, so
        // earlier managers win when ids collide.
        synchronized (managers) {
            managers.add(new MediaProtocolManager(context));
            managers.add(new LocalProtocolManager(context));
            managers.add(new DropboxManager(context));
            managers.add(new GoogleDriveProtocolManager(context));
            managers.add(new FtpProvider(context));
            managers.add(new WebDavServerManager(context));
            managers.add(new SftpServerManager(context));
            managers.add(new M3uManager(context));
            managers.add(new DlnaServerManager(context));
            managers.add(new SmbServerManager(context));
        }
    }

    public void addListener(ServerListener listener) {
        synchronized (listeners) {
            // Adding the same listener twice, as judged by equals, keeps a single entry.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(ServerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    protected void notifyListed(Server2 server, DirectoryInfo directory, List<ServerEntry> entries) {
        synchronized (listeners) {
            for (ServerListener listener : listeners) {
                try {
                    // If a listener throws while handling the listing, that same listener receives
                    // onDirectoryError with the exception's message.
                    listener.onDirectoryLoaded(server, directory, entries);
                } catch (final Exception ex) {
                    Log.w(TAG, "Error throwing list event.", ex);
                    listener.onDirectoryError(server, ex.getMessage());
                }
            }
        }
    }

    protected void notifyListingFailed(Server2 server, String error) {
        synchronized (listeners) {
            for (ServerListener listener : listeners) {
                try {
                    listener.onDirectoryError(server, error);
                } catch (final Exception ex) {
                    Log.w(TAG, "Error throwing list failure event.", ex);
                }
            }
        }
    }

    /**
     * Called from ProtocolManagerBase.register, which posts this call to the UI thread.
     */
    public void notifyManagerRegistered(ProtocolManagerBase manager) {
        synchronized (listeners) {
            for (ServerListener listener : listeners) {
                try {
                    listener.onServerRegistryChanged(manager);
                } catch (final Exception ex) {
                    Log.w(TAG, "Error throwing list failure event.", ex);
                }
            }
        }
    }

    public Server2 findServer(String uniqueId) {
        Server2 result = null;

        synchronized (managers) {
            // A null id matches nothing, and the managers are not asked.
            if (uniqueId != null) {
                for (ProtocolManagerBase manager : managers) {
                    Server2 foundServer = manager.findServer(uniqueId);

                    if (foundServer != null) {
                        result = foundServer;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public void refreshManager(Class<? extends ProtocolManagerBase> managerClass) {
        synchronized (managers) {
            for (ProtocolManagerBase manager : managers) {
                // Matches the exact class only, not subclasses, and refreshes only the first
                // manager of that class.
                if (manager.getClass().equals(managerClass)) {
                    manager.refresh();
                    break;
                }
            }
        }
    }

    public void refreshAll() {
        synchronized (managers) {
            for (ProtocolManagerBase manager : managers) {
                // Each refresh call runs while the managers lock is held, so registration and
                // lookups wait until every refresh call has returned.
                manager.refresh();
            }
        }
    }

    public Server2 findServerByHash(String serverId) {
        Server2 result = null;

        synchronized (managers) {
            for (ProtocolManagerBase manager : managers) {
                // serverId is compared with the SHA-1 of each server's unmasked unique id, the
                // value that Server2.getHashedUniqueId computes.
                Server2 foundServer = manager.findServerByHash(serverId);

                if (foundServer != null) {
                    result = foundServer;
                    break;
                }
            }
        }

        return result;
    }
}
