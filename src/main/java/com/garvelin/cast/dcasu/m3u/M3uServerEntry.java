/*
 * Holds one saved playlist record: the id passed to the base class, the playlist address and a
 * display name.
 */
package com.garvelin.cast.dcasu.m3u;

import android.text.TextUtils;

import com.garvelin.cast.dcasu.server.IdentifiedServerInfo;

public class M3uServerEntry extends IdentifiedServerInfo {

    private String address = null;
    private String displayName = null;

    public M3uServerEntry(long id, String address, String displayName) {
        super(id);
        this.address = address;
        if (TextUtils.isEmpty(displayName)) {
            this.displayName = address;
        } else {
            this.displayName = displayName;
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAddress() {
        return address;
    }
}
