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
import com.garvelin.testsupport.FtpServerFixture;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J54 against Apache FtpServer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {
    private static FtpServerFixture ftp;

    @BeforeClass
    public static void startFtp() throws IOException {
        AppUnderTest.noOutsideNetwork();
        ftp = FtpServerFixture.start();
    }

    @AfterClass
    public static void stopFtp() throws Exception {
        ftp.stop();
        AppUnderTest.leave();
    }

    @Before
    public void startApp() {
        AppUnderTest.start();
    }

    private FtpServer server() {
        Context context = RuntimeEnvironment.getApplication();
        return new FtpServer(context, new FtpProvider(context), new FtpServerConfig(1, ftp.getHost(), ftp.getPort(),
                ftp.getUser(), ftp.getPassword(), null, false, false, true, false));
    }

    @Test
    public void listsAFolderAndStreamsAFileFromAnOffset() throws Exception {
        FtpServer server = server();
        List<ServerEntry> root = new FtpDirectory(server, null, "root", "/").listEntries();
        String folder = "/" + ftp.getFolder();
        assertEquals(1, root.size());
        assertTrue(root.get(0) instanceof FolderEntry);
        assertEquals(folder, root.get(0).getId());

        byte[] bytes = ftp.getFileBytes();
        MediaEntry file = server.getFileByPath(folder + "/" + ftp.getFileName());
        assertEquals(bytes.length, file.getSize());
        byte[] read = new byte[4];
        try (InputStream in = server.openStream(file, 4, 7)) {
            assertEquals(4, in.read(read));
        }
        assertArrayEquals(Arrays.copyOfRange(bytes, 4, 8), read);
        // File ids carry the password only hashed.
        assertFalse(server.getUniqueId(true).contains(ftp.getPassword()));
    }

    @Test
    public void loginWithAWrongPasswordFails() throws Exception {
        try {
            FtpServer.login(ftp.getHost(), ftp.getPort(), ftp.getUser(), "wrong", null, false, false, true);
            fail();
        } catch (ServerException expected) {
        }
    }
}
