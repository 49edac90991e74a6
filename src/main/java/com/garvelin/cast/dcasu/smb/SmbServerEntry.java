package com.garvelin.cast.dcasu.smb;

import com.garvelin.cast.dcasu.server.CredentialedServerInfo;

import javax.annotation.Nonnull;

/**
 * Value class for SMB server info including the optional path within the share.
 * Extends {@link CredentialedServerInfo} with a path field.
 */
public class SmbServerEntry extends CredentialedServerInfo {
    private final String path;

    public SmbServerEntry(long id, String host, String path, String username, String password) {
        super(id, host, -1, username, password);
        this.path = path != null && !path.startsWith("/") ? "/" + path : path;
    }

    @Nonnull
    public String getPath() {
        return path == null ? "" : path;
    }

    public String buildUrl() {
        return "smb://" + getUsername() + "@" + getHost() + getPath();
    }
}
