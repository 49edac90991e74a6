package com.garvelin.cast.dcasu.servers.account;

import android.app.Activity;

import com.garvelin.cast.dcasu.dropbox.DropboxServer;
import com.garvelin.cast.dcasu.ui.BaseActivity;

/**
 * The account-based servers (Dropbox) seen from the server list: finishing a sign-in that the
 * add-server dialog started, and signing out when the user removes the server.
 */
public class AccountServers {

    private AccountServers() {}

    /**
     * Called from the server list's onResume, where the OAuth flow returns; stores the new token
     * only when a sign-in was started.
     */
    public static void onActivityResumed(BaseActivity activity) {
        DropboxServer.finishAuth(activity);
    }

    /**
     * Removes the stored token and revokes it; the registry refreshes once revoked.
     */
    public static void logout(Activity activity) {
        DropboxServer.logout(activity.getApplicationContext());
    }
}
