package com.garvelin.cast.dcasu.server.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.server.FolderEntry;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.server.ServerException;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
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

/** J54 against an in-process Apache FtpServer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private org.apache.ftpserver.FtpServer ftpd;
    private int port;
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
        File movies = home.newFolder("movies");
        Files.write(new File(movies, "clip.mp4").toPath(), content);
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("bob");
        user.setPassword("secret");
        user.setHomeDirectory(home.getRoot().getAbsolutePath());
        user.setAuthorities(Collections.<Authority>emptyList());
        factory.getUserManager().save(user);
        ftpd = factory.createServer();
        ftpd.start();
        port = ((DefaultFtpServer) ftpd).getListener("default").getPort();
    }

    @After
    public void stopServer() {
        ftpd.stop();
    }

    private FtpServer server() {
        Context context = RuntimeEnvironment.getApplication();
        return new FtpServer(context, new FtpProvider(context),
                new FtpServerConfig(1, "127.0.0.1", port, "bob", "secret", null, false, false, true, false));
    }

    @Test
    public void listsAFolderAndStreamsAFileFromAnOffset() throws Exception {
        FtpServer server = server();
        List<ServerEntry> root = new FtpDirectory(server, null, "root", "/").listEntries();
        assertEquals(1, root.size());
        assertTrue(root.get(0) instanceof FolderEntry);
        assertEquals("/movies", root.get(0).getId());

        MediaEntry file = server.getFileByPath("/movies/clip.mp4");
        assertEquals(content.length, file.getSize());
        byte[] read = new byte[4];
        try (InputStream in = server.openStream(file, 10, 13)) {
            assertEquals(4, in.read(read));
        }
        assertArrayEquals("abcd".getBytes(StandardCharsets.US_ASCII), read);
        // File ids carry the password only hashed.
        assertFalse(server.getUniqueId(true).contains("secret"));
    }

    @Test
    public void loginWithAWrongPasswordFails() throws Exception {
        try {
            FtpServer.login("127.0.0.1", port, "bob", "wrong", null, false, false, true);
            fail();
        } catch (ServerException expected) {
        }
    }
}
