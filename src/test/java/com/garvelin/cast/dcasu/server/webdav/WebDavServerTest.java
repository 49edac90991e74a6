package com.garvelin.cast.dcasu.server.webdav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.FolderEntry;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.server.ServerListener;
import com.garvelin.cast.dcasu.server.ServerRegistry;
import com.garvelin.testsupport.WebDavServerFixture;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.jackrabbit.webdav.DavException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J55 against Debian's Apache mod_dav (Basic auth) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebDavServerTest {
    private static WebDavServerFixture dav;

    @BeforeClass
    public static void startDav() throws IOException {
        AppUnderTest.noOutsideNetwork();
        // The app puts SpongyCastle first, whose PKCS12 store can't read the JDK's password-less
        // cacerts, which OkHttp's TLS set-up loads even for plain http.
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        dav = WebDavServerFixture.start();
    }

    @AfterClass
    public static void stopDav() throws Exception {
        dav.stop();
        System.clearProperty("javax.net.ssl.trustStoreType");
        AppUnderTest.leave();
    }

    @Before
    public void startApp() {
        AppUnderTest.start();
    }

    private WebDavServer server(String password) {
        Context context = RuntimeEnvironment.getApplication();
        return new WebDavServer(context, new WebDavServerManager(context),
                new WebDavServerEntry(1, dav.getHost(), dav.getPort(), false, "/", dav.getUser(), password));
    }

    @Test
    public void listsTheRootAndStreamsARangeOfAFile() throws Exception {
        final WebDavServer server = server(dav.getPassword());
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
        assertTrue(listed.await(10, TimeUnit.SECONDS));
        String folder = "/" + dav.getFolder();
        assertEquals(1, entries.get().size());
        assertTrue(entries.get().get(0) instanceof FolderEntry);
        assertEquals(folder, entries.get().get(0).getId());

        byte[] bytes = dav.getFileBytes();
        MediaEntry file = server.getFileByPath(folder + "/" + dav.getFileName());
        assertEquals(bytes.length, file.getSize());
        byte[] read = new byte[4];
        try (InputStream in = server.openStream(file, 4, 7)) {
            assertEquals(4, in.read(read));
            assertEquals(-1, in.read());
        }
        assertArrayEquals(Arrays.copyOfRange(bytes, 4, 8), read);
    }

    @Test
    public void connectionTestReportsAWrongPassword() throws Exception {
        try {
            WebDavServer.testConnection(dav.getHost(), dav.getPort(), "/", dav.getUser(), "wrong", false);
            fail();
        } catch (DavException e) {
            assertEquals(401, e.getErrorCode());
        }
    }
}
