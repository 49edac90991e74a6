/*
 * Holds one stored FTP server's settings. Host, port and credentials go to CredentialedServerInfo,
 * while this class keeps the FTP-specific options: whether FTPS is used, the security protocol
 * name and implicit mode passed to FTPSClient, passive data mode and the anonymous flag. The
 * constructor is the only place these values are set, and FtpServer copies them.
 */
package com.garvelin.cast.dcasu.server.ftp;

import com.garvelin.cast.dcasu.server.CredentialedServerInfo;

public class FtpServerConfig extends CredentialedServerInfo {
    private boolean passive = false;
    private String protocol = null;
    private boolean ftps = false;
    private boolean implicit = true;
    private boolean anonymous = false;

    public FtpServerConfig(long id, final String hostInput, int portInput, String usernameInput,
                           String passwordInput, String protocol, boolean isFTPS,
                           boolean implicit, boolean passive, boolean anon) {
        super(id, hostInput, portInput, usernameInput, passwordInput);
        this.protocol = protocol;
        ftps = isFTPS;
        this.implicit = implicit;
        this.passive = passive;
        anonymous = anon;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isPassive() {
        return passive;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean isFtps() {
        return ftps;
    }

    public boolean isImplicit() {
        return implicit;
    }
}
