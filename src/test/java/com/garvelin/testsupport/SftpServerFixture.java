package com.garvelin.testsupport;

import java.io.IOException;
import java.util.Collections;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Apache MINA SSHD in this JVM on 127.0.0.1 at a free port: SFTP only, password auth for USER/PASSWORD,
 * a virtual file system rooted at the temp folder (so FOLDER/FILE_NAME is at "/folder/clip.mp4").
 */
public class SftpServerFixture extends FileServerFixture {
    private SshServer sshd;

    private SftpServerFixture() throws IOException {
    }

    public static SftpServerFixture start() throws IOException {
        return launched(new SftpServerFixture());
    }

    @Override
    protected void launch() throws IOException {
        layOut(tempDir.resolve("root"));
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost(HOST);
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tempDir.resolve("hostkey.ser")));
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(tempDir.resolve("root")));
        sshd.start();
        port = sshd.getPort();
    }

    /** The SSH connections the server holds open now. */
    public int getOpenSessions() {
        return sshd.getActiveSessions().size();
    }

    @Override
    public void stop() {
        try {
            if (sshd != null) {
                sshd.stop(true);
            }
        } catch (IOException ignored) {
            // stopping anyway
        }
        deleteTempDir();
    }
}
