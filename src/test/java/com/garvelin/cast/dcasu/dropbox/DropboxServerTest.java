package com.garvelin.cast.dcasu.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvelin.android.utils.crypto.CryptoUtils;
import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.playback.ApiKeys;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.standin.DropboxHostSetting;
import com.garvelin.standin.DropboxStandIn;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

/**
 * J58 with the SDK pointed at the Dropbox stand-in on 127.0.0.1 through the dropbox.host setting;
 * the sign-in is skipped by storing a token as finishAuth does.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DropboxStandIn dropbox;
    private final byte[] content = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @BeforeClass
    public static void offline() {
        AppUnderTest.noOutsideNetwork();
        // The app puts SpongyCastle first, whose PKCS12 store can't read the JDK's password-less
        // cacerts, which OkHttp's TLS set-up loads even for plain http.
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    @AfterClass
    public static void leave() throws Exception {
        System.clearProperty("javax.net.ssl.trustStoreType");
        AppUnderTest.leave();
    }

    @Before
    public void startStandIn() throws Exception {
        AppUnderTest.start();
        File movies = folder.newFolder("Movies");
        Files.write(new File(movies, "clip.mp4").toPath(), content);
        dropbox = new DropboxStandIn(folder.getRoot(), "stand-in-token", "Stand In", "stand.in@example.org");
        dropbox.start();
        System.setProperty(DropboxHostSetting.PROPERTY, dropbox.getHost());
    }

    @After
    public void stopStandIn() {
        System.clearProperty(DropboxHostSetting.PROPERTY);
        dropbox.stop();
    }

    @Test
    public void readsTheAccountAFileAndARangeOfIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("dbx", Context.MODE_PRIVATE).edit()
                .putString("app.dropbox.tk", CryptoUtils.encrypt(ApiKeys.secretKey, ApiKeys.keyBytes, "stand-in-token"))
                .commit();
        DropboxServer.createClient(context, true);
        DropboxServer server = new DropboxServer(context, new DropboxManager(context), new DropboxAccount(context));
        assertEquals("Stand In", server.getDisplayName2());

        MediaEntry file = server.getFileByPath("/Movies/clip.mp4");
        assertEquals(content.length, file.getSize());
        assertTrue(file.getFileUrl().startsWith(dropbox.getBaseUrl()));
        byte[] read = new byte[4];
        try (InputStream in = server.openStream(file, 10, 13)) {
            assertEquals(4, in.read(read));
        }
        assertArrayEquals("abcd".getBytes(StandardCharsets.US_ASCII), read);
    }
}
