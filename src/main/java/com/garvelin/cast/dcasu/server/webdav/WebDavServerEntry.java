/*
 * Extends credentialed server settings with an SSL flag and a base path. Both are fixed at
 * construction and read through isSsl and getPath.
 */
package com.garvelin.cast.dcasu.server.webdav;

import com.garvelin.cast.dcasu.server.CredentialedServerInfo;

public class WebDavServerEntry extends CredentialedServerInfo
{
    private final boolean ssl;
    private final String path;
    public WebDavServerEntry(long id, String domain, int port, boolean ssl, String path, String username, String password)
    {
        super(id, domain, port, username, password);
        this.ssl = ssl;
        this.path = path;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getPath()
    {
        return path;
    }
}
