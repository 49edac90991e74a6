package com.garvelin.cast.dcasu.m3u;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.ServerException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J56: a playlist and its stream served over HTTP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class M3uServerTest {
    private HttpServer httpd;
    private String base;
    private final byte[] stream = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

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
    public void startServer() throws IOException {
        AppUnderTest.start();
        httpd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + httpd.getAddress().getPort();
        httpd.createContext("/", this::handle);
        httpd.start();
    }

    @After
    public void stopServer() {
        httpd.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        if (exchange.getRequestURI().getPath().endsWith(".m3u")) {
            body = ("#EXTM3U\n#EXTINF:-1 tvg-name=\"News\" tvg-logo=\"logo.png\",News HD\n#EXTGRP:Info\n"
                    + base + "/live/news.ts\n").getBytes(StandardCharsets.UTF_8);
        } else {
            body = stream;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                String[] bounds = range.substring("bytes=".length()).split("-");
                body = Arrays.copyOfRange(stream, Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]) + 1);
                status = 206;
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void findsAnEntryByItsAddressAndStreamsARange() throws Exception {
        M3uServer server = new M3uServer(new M3uManager(RuntimeEnvironment.getApplication()), base + "/tv/list.m3u", "TV",
                new M3uServerEntry(1, base + "/tv/list.m3u", "TV"));
        MediaEntry entry = server.getFileByPath(base + "/live/news.ts");
        assertEquals("News", entry.getFileName());
        assertEquals(base + "/tv/logo.png", entry.getPosterUrl());
        byte[] read = new byte[4];
        try (InputStream in = server.openStream(entry, 10, 13)) {
            assertEquals(4, in.read(read));
        }
        assertArrayEquals("abcd".getBytes(StandardCharsets.US_ASCII), read);
        try {
            server.getFileByPath(base + "/live/other.ts");
            fail();
        } catch (ServerException expected) {
        }
    }
}
