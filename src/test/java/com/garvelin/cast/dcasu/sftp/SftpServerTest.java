package com.garvelin.cast.dcasu.sftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.testsupport.SftpServerFixture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J53 against Apache MINA SSHD (SFTP subsystem) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SftpServerTest {
    private static SftpServerFixture sftp;

    @BeforeClass
    public static void startSftp() throws IOException {
        AppUnderTest.noOutsideNetwork();
        sftp = SftpServerFixture.start();
    }

    @AfterClass
    public static void stopSftp() throws Exception {
        sftp.stop();
        AppUnderTest.leave();
    }

    @Before
    public void startApp() {
        AppUnderTest.start();
    }

    @Test
    public void streamsOnlyTheRequestedRange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SftpServer server = new SftpServer(context, new SftpServerManager(context),
                new SftpServerEntry(1, sftp.getHost(), sftp.getPort(), true, sftp.getUser(), sftp.getPassword()));
        byte[] bytes = sftp.getFileBytes();
        MediaEntry file = server.getFileByPath("/" + sftp.getFolder() + "/" + sftp.getFileName());
        assertEquals(bytes.length, file.getSize());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = server.openStream(file, 4, 7)) {
            byte[] buffer = new byte[64];
            for (int n; (n = in.read(buffer)) > 0; ) {
                read.write(buffer, 0, n);
            }
        }
        assertArrayEquals(Arrays.copyOfRange(bytes, 4, 8), read.toByteArray());
    }

    @Test
    public void wrongPasswordFailsTheConnectionTest() throws Exception {
        try {
            SftpServer.testConnection(sftp.getHost(), sftp.getPort(), sftp.getUser(), "wrong");
            fail();
        } catch (IOException expected) {
        }
    }
}
