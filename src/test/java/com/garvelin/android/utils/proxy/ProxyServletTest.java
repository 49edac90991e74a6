/*
 * Starts a Jetty origin that serves a playlist, a segment and a 304 reply, and runs ProxyServer
 * with a ProxyServlet subclass on /proxy/. One test fetches the playlist through the proxy and
 * checks two things: its segment line now points back into the proxy, and fetching that line
 * returns the origin's bytes. Another test checks that a 304 from the origin reaches the client
 * unchanged. ProxyServer is started on a free port found at setup, then probed until it accepts
 * connections.
 */
package com.garvelin.android.utils.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvelin.android.utils.db.UrlCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An HLS playlist fetched through the phone's proxy comes back with proxied segments. */
@RunWith(RobolectricTestRunner.class)
public class ProxyServletTest {
    /**
     * Starts with 0x47, the MPEG-TS sync byte; the tests only compare bytes.
     */
    private static final byte[] SEGMENT = {0x47, 0x40, 0x11, 0x10, 1, 2, 3};
    private Server origin;
    private String proxyBase;

    /**
     * base is static because the proxy's URL is known only after this servlet instance has been
     * handed to ProxyServer; buildProxyUrl reads it at request time.
     */
    public static class AppProxyServlet extends ProxyServlet {
        static String base;
        @Override protected String getUserAgent() { return null; }
        @Override protected String getVideoReferrer() { return null; }
        @Override protected String getVideoOrigin() { return null; }
        @Override protected boolean isProxyDisabled() { return true; }

        @Override
        public String buildProxyUrl(String location, boolean pleaseDownload, Map<String, String> urls) {
            // Playlist entries are turned into addresses under the proxy base set in startServers.
            return ProxyUrls.createProxyUrl(location, base, pleaseDownload, true, urls);
        }
    }

    @Before
    public void startServers() throws Exception {
        // The static dbHelper is cleared so that init binds UrlCache to this test's application
        // instead of an earlier one.
        Field helper = UrlCache.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        UrlCache.init(RuntimeEnvironment.getApplication());

        origin = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
                // Only paths ending in /unchanged.ts get a bare 304, with no body and no Location
                // header.
                if (req.getRequestURI().endsWith("/unchanged.ts")) {
                    res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                } else if (req.getRequestURI().endsWith(".m3u8")) {
                    res.setContentType("application/vnd.apple.mpegurl");
                    // After the rewrite, the segment stands on the fourth line (index 3), which
                    // the first test reads.
                    res.getWriter().write("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n");
                } else {
                    // Any other path, including the proxied seg0.ts, returns SEGMENT.
                    res.setContentType("video/mp2t");
                    res.getOutputStream().write(SEGMENT);
                }
            }
        }), "/*");
        origin.setHandler(context);
        origin.start();

        // The OS picks a free port and the socket is closed at once, leaving the number free for
        // ProxyServer to bind as its base port.
        try (ServerSocket free = new ServerSocket(0)) {
            ProxyServer.setBasePort(free.getLocalPort());
        }
        Map<String, ServletHolder> servlets = new HashMap<>();
        servlets.put("/proxy/*", new ServletHolder(new AppProxyServlet()));
        ProxyServer.start(servlets, new HashMap<String, FilterHolder>());
        // The server starts on its own thread; wait until it answers.
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket probe = new java.net.Socket("127.0.0.1", ProxyServer.getCurrentPort())) {
                break;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        // Read after the server has started, then published to AppProxyServlet before any request
        // can rewrite a playlist.
        proxyBase = ProxyServer.getLoopbackUrl() + "/proxy/";
        AppProxyServlet.base = proxyBase;
    }

    @After
    public void stopOrigin() throws Exception {
        origin.stop();
    }

    @Test
    public void playlistThroughProxyPointsSegmentsBackAtTheProxy() throws Exception {
        // Cast to Connector to read the port the OS gave the origin.
        int originPort = ((org.eclipse.jetty.server.Connector) origin.getConnectors()[0]).getLocalPort();
        String playlistUrl = ProxyUrls.createProxyUrl("http://127.0.0.1:" + originPort + "/live/index.m3u8",
                proxyBase, true, true, null);

        String[] lines = new String(fetch(playlistUrl), "UTF-8").split("\n");

        assertEquals("#EXTM3U", lines[0]);
        // Index 3 is where seg0.ts stood in the origin playlist. It must now start with the proxy
        // base and still end with the original path resolved against /live/.
        String segmentUrl = lines[3];
        // The URL is the failure message, so a bad rewrite is printed.
        assertTrue(segmentUrl, segmentUrl.startsWith(proxyBase) && segmentUrl.endsWith("/live/seg0.ts"));
        assertArrayEquals(SEGMENT, fetch(segmentUrl));
    }

    @Test
    public void notModifiedWithoutLocationIsPassedThroughTheProxy() throws Exception {
        int originPort = ((org.eclipse.jetty.server.Connector) origin.getConnectors()[0]).getLocalPort();
        String url = ProxyUrls.createProxyUrl("http://127.0.0.1:" + originPort + "/live/unchanged.ts",
                proxyBase, true, true, null);

        // HttpURLConnection does not follow a 304, so the status seen is exactly what the proxy
        // returned.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(304, conn.getResponseCode());
    }

    /**
     * Fails unless the status is 200, then reads until read returns -1 or 0 and returns the whole
     * body.
     */
    private static byte[] fetch(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        assertEquals(200, conn.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }
}
