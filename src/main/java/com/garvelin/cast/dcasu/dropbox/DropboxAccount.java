/*
 * Builds the server-info entry for the linked Dropbox account, labelling it "Dropbox: " plus the
 * account holder's display name, which is fetched with a blocking network call. If that lookup
 * throws a DbxException, the label is just "Dropbox". The entry always reports itself as
 * unavailable.
 */
package com.garvelin.cast.dcasu.dropbox;

import android.content.Context;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.Name;
import com.garvelin.cast.dcasu.servers.account.AccountServerInfo;

public class DropboxAccount implements AccountServerInfo {

    private String displayName = null;

    public DropboxAccount(Context activity) {
        try {
            DbxClientV2 dbxClient = DropboxServer.getClient(activity);
            FullAccount currentAccount = dbxClient.users().getCurrentAccount();
            Name name = currentAccount.getName();
            displayName = "Dropbox: " + name.getDisplayName();
        } catch (DbxException e) {
            displayName = "Dropbox";
        }
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

}
