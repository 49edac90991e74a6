package com.garvelin.cast.dcasu.smb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.server.ServerListener;
import com.garvelin.cast.dcasu.server.ServerRegistry;
import com.garvelin.testsupport.SmbServerFixture;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J52 against Debian's Samba (SMB1) on 127.0.0.1 through jcifs. */
@RunWith(RobolectricTestRunner.class)
public class SmbServerTest {
    private static SmbServerFixture samba;

    @BeforeClass
    public static void startSamba() throws IOException {
        AppUnderTest.noOutsideNetwork();
        samba = SmbServerFixture.start();
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        samba.stop();
        AppUnderTest.leave();
    }

    @Before
    public void startApp() {
        AppUnderTest.start();
    }

    @Test
    public void listsTheShareAndStreamsARangeOfAFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final SmbUrlUtil server = new SmbUrlUtil(context, new SmbServerManager(context), new SmbServerEntry(1,
                samba.getHost() + ":" + samba.getPort(), samba.getShare(), samba.getUser(), samba.getPassword()));
        final CountDownLatch listed = new CountDownLatch(1);
        final AtomicReference<List<ServerEntry>> entries = new AtomicReference<>();
        ServerRegistry.getInstance().addListener(new ServerListener() {
            @Override
            public void onDirectoryLoaded(Server2 s, DirectoryInfo directory, List<ServerEntry> files) {
                if (s == server) {
                    entries.set(files);
                    listed.countDown();
                }
            }

            @Override
            public void onDirectoryError(Server2 s, String errorMessage) {
                listed.countDown();
            }

            @Override
            public void onServerRegistryChanged(ProtocolManagerBase manager) {
            }
        });
        server.connect();
        assertTrue(listed.await(20, TimeUnit.SECONDS));
        String folder = "/" + samba.getShare() + "/" + samba.getFolder();
        assertEquals(1, entries.get().size());
        assertTrue(entries.get().get(0) instanceof SmbDirectory);
        assertEquals(folder, entries.get().get(0).getId());

        byte[] bytes = samba.getFileBytes();
        MediaEntry file = server.getFileByPath(folder + "/" + samba.getFileName());
        assertEquals(bytes.length, file.getSize());
        byte[] read = new byte[8];
        try (InputStream in = server.openStream(file, 4, 7)) {
            assertEquals(4, in.read(read));
            assertEquals(-1, in.read());
        }
        assertArrayEquals(Arrays.copyOfRange(bytes, 4, 8), Arrays.copyOf(read, 4));
    }

    @Test
    public void connectionTestRejectsAWrongPassword() throws Exception {
        try {
            SmbServerManager.checkConnection(samba.getHost() + ":" + samba.getPort(), samba.getShare(), samba.getUser(), "wrong");
            fail();
        } catch (IOException expected) {
        }
    }
}
