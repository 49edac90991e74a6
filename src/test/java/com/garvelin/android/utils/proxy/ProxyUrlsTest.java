/*
 * Covers proxy addresses backed by the URL cache. PlaylistRewriter must turn a playlist's key URI
 * and segment lines into addresses that map back to absolute origin URLs. Unknown ids must map to
 * null. deleteOldUrls must remove cache rows older than three hours and keep newer ones. A fresh
 * UrlCache is opened for every test.
 */
package com.garvelin.android.utils.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.garvelin.android.utils.db.CacheDbHelper;
import com.garvelin.android.utils.db.UrlCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyUrlsTest {
    /**
     * Nothing is served at this base; the tests only build and decode addresses.
     */
    private static final String PROXY = "http://127.0.0.1:8181/proxy/";

    /** Builds proxy URLs the way the app's ProxyServlet does, keeping ids in the given map. */
    private static class TestProxyServlet extends ProxyServlet {
        @Override protected String getUserAgent() { return null; }
        @Override protected String getVideoReferrer() { return null; }
        @Override protected String getVideoOrigin() { return null; }
        @Override protected boolean isProxyDisabled() { return true; }

        @Override
        public String buildProxyUrl(String location, boolean pleaseDownload, Map<String, String> urls) {
            return ProxyUrls.createProxyUrl(location, PROXY, pleaseDownload, true, urls);
        }
    }

    @Before
    public void openCache() throws Exception {
        // UrlCache keeps its first helper for the process; each test has its own Application.
        Field helper = UrlCache.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        UrlCache.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void playlistLinesBecomeProxyUrlsThatResolveToTheOriginals() throws Exception {
        // Three segment forms (relative, host-absolute path, and a full URL on another host) plus
        // a relative key URI inside a tag attribute.
        String playlist = "#EXTM3U\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"keys/k1.key\"\n"
                + "#EXTINF:10,\n"
                + "seg1.ts\n"
                + "#EXTINF:10,\n"
                + "/abs/seg2.ts\n"
                + "#EXTINF:10,\n"
                + "http://cdn.example/other/seg3.ts\n";
        InputStream in = PlaylistRewriter.rewritePlaylist(new TestProxyServlet(),
                new StringReader(playlist), "http://media.example/live/index.m3u8", null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        String[] lines = out.toString("UTF-8").split("\n");

        // Eight lines in and eight out, so each rewrite replaces a line and adds none.
        assertEquals(8, lines.length);
        assertEquals("#EXTM3U", lines[0]);
        // Takes the quoted URI value from the rewritten key tag, between URI=" (five characters)
        // and the last quote.
        String keyProxy = lines[1].substring(lines[1].indexOf("URI=\"") + 5, lines[1].lastIndexOf('"'));
        // Resolved origins carry an explicit :80 where the playlist URL had no port; the full URL
        // of seg3 stays as written.
        assertEquals("http://media.example:80/live/keys/k1.key", UrlIds.getIdFromAddress(keyProxy));
        assertTrue(lines[3].startsWith(PROXY) && lines[3].endsWith("/live/seg1.ts"));
        assertEquals("http://media.example:80/live/seg1.ts", ProxyUrls.getIdFromUrl(lines[3]));
        assertEquals("http://media.example:80/abs/seg2.ts", ProxyUrls.getIdFromUrl(lines[5]));
        assertEquals("http://cdn.example/other/seg3.ts", UrlIds.getIdFromAddress(lines[7]));
    }

    @Test
    public void unknownIdResolvesToNothing() {
        // An address whose id was never saved, and a base without any id, both give null.
        assertNull(UrlIds.getIdFromAddress(PROXY + "nosuchid/video.mp4"));
        assertNull(ProxyUrls.getIdFromUrl("http://127.0.0.1:8181/proxy"));
    }

    @Test
    public void urlsOlderThanThreeHoursExpire() {
        // Saved now, so its added time is current and it must survive the sweep.
        UrlCache.saveUrl("fresh001", "http://media.example/a.mp4", true);
        ContentValues old = new ContentValues();
        old.put("genID", "stale001");
        old.put("url", "http://media.example/b.mp4");
        // Three hours plus one minute ago: 10,800,000 + 60,000 = 10,860,000 ms before now, past
        // the three-hour limit.
        old.put("added", System.currentTimeMillis() - 3 * 3600_000L - 60_000L);
        // Inserted straight into the table through CacheDbHelper so that the added time can be set
        // by hand.
        new CacheDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("ampsu", null, old);
        // The stale row is readable before the sweep, so the later null is due to deleteOldUrls.
        assertNotNull(UrlCache.getUrl("stale001"));

        UrlCache.deleteOldUrls();

        assertNull(UrlCache.getUrl("stale001"));
        assertEquals("http://media.example/a.mp4", UrlCache.getUrl("fresh001"));
    }
}
