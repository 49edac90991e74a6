package com.garvelin.cast.dcasu.sftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.server.MediaEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J53 against an in-process Apache MINA SSHD (SFTP subsystem) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SftpServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SshServer sshd;
    private final byte[] content = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @BeforeClass
    public static void offline() {
        AppUnderTest.noOutsideNetwork();
    }

    @AfterClass
    public static void leave() throws Exception {
        AppUnderTest.leave();
    }

    @Before
    public void startServer() throws Exception {
        AppUnderTest.start();
        File root = folder.newFolder("root");
        Files.write(new File(root, "clip.mp4").toPath(), content);
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(folder.getRoot(), "hostkey").toPath()));
        sshd.setPasswordAuthenticator((user, password, session) -> "bob".equals(user) && "secret".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
    }

    @After
    public void stopServer() throws IOException {
        sshd.stop(true);
    }

    @Test
    public void streamsOnlyTheRequestedRange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SftpServer server = new SftpServer(context, new SftpServerManager(context),
                new SftpServerEntry(1, "127.0.0.1", sshd.getPort(), true, "bob", "secret"));
        MediaEntry file = server.getFileByPath("/clip.mp4");
        assertEquals(content.length, file.getSize());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = server.openStream(file, 10, 13)) {
            byte[] buffer = new byte[64];
            for (int n; (n = in.read(buffer)) > 0; ) {
                read.write(buffer, 0, n);
            }
        }
        assertArrayEquals("abcd".getBytes(StandardCharsets.US_ASCII), read.toByteArray());
    }

    @Test
    public void wrongPasswordFailsTheConnectionTest() throws Exception {
        try {
            SftpServer.testConnection("127.0.0.1", sshd.getPort(), "bob", "wrong");
            fail();
        } catch (IOException expected) {
        }
    }
}
