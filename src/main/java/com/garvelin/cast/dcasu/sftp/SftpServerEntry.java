/*
 * Holds a saved SFTP server's id, host, port and credentials through CredentialedServerInfo, plus
 * a private sftp flag set by the constructor.
 */
package com.garvelin.cast.dcasu.sftp;

import com.garvelin.cast.dcasu.server.CredentialedServerInfo;

public class SftpServerEntry extends CredentialedServerInfo {
    private final boolean sftp;

    public SftpServerEntry(long id, String host, int port, boolean sftp, String username, String password) {
        super(id, host, port, username, password);
        this.sftp = sftp;
    }
}
