/*
 * Holds the host, port and login of a saved server on top of the numeric id from
 * IdentifiedServerInfo. The constructor sets all four values and later code only reads them, so
 * equality still depends only on the id and the class.
 */
package com.garvelin.cast.dcasu.server;

public abstract class CredentialedServerInfo extends IdentifiedServerInfo {
    private String host = null;
    private int port = -1;
    private String username = null;
    private String password = null;

    protected CredentialedServerInfo(long id, String host, int port, String username, String password) {
        super(id);
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
