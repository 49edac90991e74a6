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
        SftpServerFixture f = new SftpServerFixture();
        try {
            layOut(f.tempDir.resolve("root"));
            f.sshd = SshServer.setUpDefaultServer();
            f.sshd.setHost(HOST);
            f.sshd.setPort(0);
            f.sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(f.tempDir.resolve("hostkey.ser")));
            f.sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
            f.sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
            f.sshd.setFileSystemFactory(new VirtualFileSystemFactory(f.tempDir.resolve("root")));
            f.sshd.start();
            f.port = f.sshd.getPort();
        } catch (IOException | RuntimeException e) {
            f.stop();
            throw e;
        }
        return f;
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
