package com.garvelin.cast.dcasu.sftp;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.Screen;
import com.garvelin.cast.dcasu.ServerForm;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.testsupport.SftpServerFixture;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SFTP against Apache MINA SSHD (SFTP subsystem) on 127.0.0.1: added through its form, browsed, streamed. */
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

    @Test
    public void addedThroughItsFormBrowsesAndStreams() throws Exception {
        int before = sftp.getOpenSessions(); // another test's server may still hold its browsing connection
        ServerForm form = ServerForm.open(R.id.add_sftp)
                .fill(sftp.getHost(), sftp.getPort(), null, sftp.getUser(), null)
                .testWrongThenRight("Exhausted available authentication methods", sftp.getPassword());
        Screen.waitFor(() -> sftp.getOpenSessions() == before); // both tests hang up
        form.addBrowseAndStream(sftp.getHost() + ":" + sftp.getPort(), sftp.getFolder(), "clip", sftp.getFileBytes());
    }

    /** The app's HTTP server cuts a Range's answer itself; the stream under it stops at its end too. */
    @Test
    public void streamEndsAtTheRangesEnd() throws Exception {
        Context context = AppUnderTest.start();
        SftpServer server = new SftpServer(context, new SftpServerManager(context),
                new SftpServerEntry(1, sftp.getHost(), sftp.getPort(), true, sftp.getUser(), sftp.getPassword()));
        MediaEntry file = server.getFileByPath("/" + sftp.getFolder() + "/" + sftp.getFileName());
        int browsing = sftp.getOpenSessions();
        try (InputStream in = server.openStream(file, 4, 7)) {
            assertArrayEquals(Arrays.copyOfRange(sftp.getFileBytes(), 4, 8), in.readAllBytes());
        }
        Screen.waitFor(() -> sftp.getOpenSessions() == browsing); // the stream's own connection is closed with it
    }
}
