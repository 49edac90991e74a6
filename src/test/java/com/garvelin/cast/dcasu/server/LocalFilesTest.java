/*
 * Exercises the local file server end to end. A temp folder holding one 4096-byte file is listed
 * through the server registry's listener callbacks. The file's /gen URL is then fetched over
 * loopback with Range headers, to check the partial content and how out-of-range ends are clamped.
 * A second test round-trips a nested DirectoryInfo through the server's JSON form. setUp starts
 * the app and writes the file fresh before each test.
 */
package com.garvelin.cast.dcasu.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.c.local.LocalFileServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Local files listed through the registry, and a listed file streamed by the app's own HTTP
 * server (/gen with a byte range), reached over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {

    private File folder;
    /**
     * Byte i holds i cast to byte, so values repeat every 256 and any slice can be checked against
     * this array; for example, index 100 holds 100.
     */
    private final byte[] content = new byte[4096];

    @BeforeClass
    public static void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
    }

    @AfterClass
    public static void leave() throws Exception {
        AppUnderTest.leave();
    }

    @Before
    public void setUp() throws Exception {
        AppUnderTest.start();
        folder = Files.createTempDirectory("dcast").toFile();
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        try (OutputStream out = new FileOutputStream(new File(folder, "Some.Show.S01E02.mp4"))) {
            out.write(content);
        }
    }

    @Test
    public void listsAFolderAndStreamsARangeOfItsFile() throws Exception {
        final List<ServerEntry> listed = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The listener is registered before listing starts, so the callback cannot come before
        // anyone is listening.
        ServerRegistry.getInstance().addListener(new ServerListener() {
            @Override
            public void onDirectoryLoaded(Server2 server, DirectoryInfo directory, List<ServerEntry> files) {
                listed.addAll(files);
                done.countDown();
            }

            @Override
            public void onDirectoryError(Server2 server, String errorMessage) {
                // An error also releases the latch, so the test fails at the size check instead of
                // waiting out the full ten seconds.
                done.countDown();
            }

            @Override
            public void onServerRegistryChanged(ProtocolManagerBase manager) {
            }
        });
        LocalFileServer server = LocalFileServer.getInstance();
        server.listDirectory(new DirectoryInfo(null, folder.getName(), folder.getAbsolutePath()));
        // await returns false if neither callback arrives within ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(1, listed.size());
        MediaEntry file = (MediaEntry) listed.get(0);
        assertEquals("Some.Show.S01E02.mp4", file.getFileName());
        assertEquals(content.length, file.getLength());

        URL address = new URL(file.getFileUrl());
        assertTrue(address.getPath().startsWith("/gen/"));
        URL loopback = new URL("http", "127.0.0.1", address.getPort(), address.getFile());
        HttpURLConnection connection = null;
        // Up to 50 tries 100 ms apart, about five seconds, while the server may not yet accept
        // connections; only ConnectException is retried.
        for (int tries = 0; connection == null && tries < 50; tries++) {
            try {
                connection = (HttpURLConnection) loopback.openConnection();
                // HTTP ranges are inclusive at both ends, so bytes=100-199 asks for 100 bytes,
                // content[100] through content[199].
                connection.setRequestProperty("Range", "bytes=100-199");
                connection.getResponseCode();
            } catch (java.net.ConnectException notYetListening) {
                connection = null;
                Thread.sleep(100);
            }
        }
        assertEquals(206, connection.getResponseCode());
        byte[] expected = new byte[100];
        System.arraycopy(content, 100, expected, 0, 100);
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(expected, in.readAllBytes());
        }

        // An end past the file's last byte, or before the start, is answered up to the last byte.
        for (String range : new String[] {"bytes=4000-9999", "bytes=4000-3000"}) {
            connection = (HttpURLConnection) loopback.openConnection();
            connection.setRequestProperty("Range", range);
            assertEquals(206, connection.getResponseCode());
            // Both ranges are cut at the last index 4095, so 96 bytes come back from 4000, with
            // the total length 4096.
            assertEquals("bytes 4000-4095/4096", connection.getHeaderField("Content-Range"));
            try (InputStream in = connection.getInputStream()) {
                assertArrayEquals(Arrays.copyOfRange(content, 4000, 4096), in.readAllBytes());
            }
        }
    }

    @Test
    public void savedFolderComesBackWithItsTitlesAndParents() throws Exception {
        LocalFileServer server = LocalFileServer.getInstance();
        DirectoryInfo parent = new DirectoryInfo(null, "Movies", "/storage/Movies");
        DirectoryInfo folder = new DirectoryInfo(parent, "Kids", "/storage/Movies/Kids");

        // Serialises the folder to JSON and parses it back; the title, id and parent chain must
        // survive the trip.
        DirectoryInfo restored = server.parseDirectory(server.getDirectoryJson(folder));

        assertEquals("Kids", restored.getTitle());
        assertEquals("/storage/Movies/Kids", restored.getId());
        assertEquals("Movies", restored.getParent().getTitle());
        // The parent was built with a null parent of its own, so it must restore as a root.
        assertTrue(restored.getParent().isRoot());
    }
}
