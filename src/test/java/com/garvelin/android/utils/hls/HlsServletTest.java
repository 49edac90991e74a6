/*
 * Runs two local Jetty servers. One is an origin serving an AES-128 playlist, its key and two
 * encrypted segments. The other hosts HlsServlet under /m3u8tots/. The test asks HlsServlet for a
 * proxy address built from the playlist URL with "stream.ts" appended, and expects the reply to be
 * the two plaintext segments joined in playlist order. UrlCache is re-initialised for this test's
 * application before the servers start.
 */
package com.garvelin.android.utils.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garvelin.android.utils.db.UrlCache;
import com.garvelin.android.utils.proxy.ProxyUrls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An AES-128 HLS playlist is served as one decrypted MPEG-TS stream. */
@RunWith(RobolectricTestRunner.class)
public class HlsServletTest {
    /**
     * Sixteen ASCII bytes make an AES-128 key; the origin serves it raw as key.bin.
     */
    private static final byte[] KEY = "fedcba9876543210".getBytes();
    /**
     * 376 bytes is two 188-byte transport-stream packets, and SEG1 is one packet; both are filled
     * in startServers.
     */
    private static final byte[] SEG0 = new byte[376];
    private static final byte[] SEG1 = new byte[188];
    private Server origin;
    private Server tsServer;

    /**
     * Encrypts with the IV that the playlist's EXT-X-KEY line declares. PKCS5 padding turns SEG0's
     * 376 bytes into 384 and SEG1's 188 bytes into 192.
     */
    private static byte[] encrypt(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(plain);
    }

    /**
     * Both servers are created on port 0, so the port the OS chose is read back from the first
     * connector.
     */
    private static int port(Server server) {
        return server.getConnectors()[0].getLocalPort();
    }

    @Before
    public void startServers() throws Exception {
        // The static dbHelper is cleared so that init opens a database for this test's Robolectric
        // application instead of keeping the one from an earlier test.
        Field helper = UrlCache.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        UrlCache.init(RuntimeEnvironment.getApplication());
        // SEG0 wraps, so byte 256 holds 0 again; SEG1 counts down from 255 to 68.
        for (int i = 0; i < SEG0.length; i++) SEG0[i] = (byte) i;
        for (int i = 0; i < SEG1.length; i++) SEG1[i] = (byte) (255 - i);

        origin = new Server(0);
        ServletContextHandler media = new ServletContextHandler();
        media.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
                String path = req.getRequestURI();
                try {
                    // The playlist names key.bin and the segments relatively, so they resolve
                    // against /vod/.
                    if (path.endsWith(".m3u8")) {
                        res.getWriter().write("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n"
                                + "#EXT-X-MEDIA-SEQUENCE:0\n"
                                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x00000000000000000000000000000000\n"
                                + "#EXTINF:4.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n#EXT-X-ENDLIST\n");
                    } else if (path.endsWith("key.bin")) {
                        res.getOutputStream().write(KEY);
                    } else {
                        // Any other path is a segment: seg0.ts gets SEG0 and everything else gets
                        // SEG1, encrypted again on each request.
                        res.getOutputStream().write(encrypt(path.endsWith("seg0.ts") ? SEG0 : SEG1));
                    }
                } catch (Exception e) {
                    // doGet may only throw IOException or ServletException, so cipher exceptions
                    // are wrapped.
                    throw new IOException(e);
                }
            }
        }), "/*");
        origin.setHandler(media);
        origin.start();

        tsServer = new Server(0);
        ServletContextHandler ts = new ServletContextHandler();
        ts.addServlet(new ServletHolder(new HlsServlet()), "/m3u8tots/*");
        tsServer.setHandler(ts);
        tsServer.start();
    }

    @After
    public void stopServers() throws Exception {
        tsServer.stop();
        origin.stop();
    }

    @Test
    public void encryptedPlaylistComesOutAsOneDecryptedTransportStream() throws Exception {
        // The playlist URL is wrapped into an address under the HlsServlet mount; the appended
        // stream.ts names the output being requested.
        String tsUrl = ProxyUrls.createProxyUrl("http://127.0.0.1:" + port(origin) + "/vod/index.m3u8",
                "http://127.0.0.1:" + port(tsServer) + "/m3u8tots/", false, true, null) + "stream.ts";

        HttpURLConnection conn = (HttpURLConnection) new URL(tsUrl).openConnection();
        conn.setRequestProperty("User-Agent", "wvc_download_UA");
        assertEquals(200, conn.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            // Reads until read returns -1 or 0. The whole body must be exactly the 564 plaintext
            // bytes, with no padding or key bytes.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(SEG0);
        expected.write(SEG1);
        assertArrayEquals(expected.toByteArray(), out.toByteArray());
    }
}
