/*
 * Carries the Drive account name as server info and takes its numeric id from the name's hash; a
 * null name throws when the hash is taken.
 */
package com.garvelin.cast.dcasu.gdrive;

import com.garvelin.cast.dcasu.server.IdentifiedServerInfo;

public class UserServer extends IdentifiedServerInfo {

    private final String accountName;
    public UserServer(String accountName) {
        super(accountName.hashCode());
        this.accountName = accountName;
    }

    @Override
    public boolean isAvailable() {
        // Always reports unavailable.
        return false;
    }

    public String getAccountName() {
        return accountName;
    }
}
