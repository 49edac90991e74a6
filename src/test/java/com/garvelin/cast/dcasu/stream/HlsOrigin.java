package com.garvelin.cast.dcasu.stream;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The web video origin of the stream tests, on 127.0.0.1 at a free port: a small HLS stream made
 * here (master and media playlists, two TS segments, an AES-128 copy with its key) and a clip.
 * It records each request's path and headers, and refuses (403) any client whose User-Agent
 * contains the blocked text.
 */
final class HlsOrigin implements AutoCloseable {
    static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    // Big enough to pass the app server's 32 KiB output buffer, which holds back a smaller stream.
    static final byte[] SEG0 = segment(0, 400);
    static final byte[] SEG1 = segment(1, 400);
    static final byte[] CLIP = segment(9, 40);
    // A minute at the stand-in device's nominal 1 Mbit/s, so that it is still playing while a test works.
    static final byte[] FILM = segment(8, 40_000);

    final String base;
    final List<Map.Entry<String, Headers>> seen = new ArrayList<>();
    volatile String blockedAgent;
    private final HttpServer server;
    private final Map<String, byte[]> files = new HashMap<>();

    HlsOrigin() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        String head = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n";
        put("/vod/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.66.21,mp4a.40.2\"\n"
                + "aes.m3u8\n");
        put("/vod/media.m3u8", head + "#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\n/vod/seg1.ts\n#EXT-X-ENDLIST\n");
        put("/vod/aes.m3u8", head + "#EXT-X-KEY:METHOD=AES-128,URI=\"keys/k.bin\",IV=0x0000000000000000000000000000abcd\n"
                + "#EXTINF:2.0,\naes0.ts\n#EXTINF:2.0,\naes1.ts\n#EXT-X-ENDLIST\n");
        put("/tv/list.m3u", "#EXTM3U\n#EXTINF:-1,News\n" + base + "/vod/media.m3u8\n");
        files.put("/vod/seg0.ts", SEG0);
        files.put("/vod/seg1.ts", SEG1);
        files.put("/vod/aes0.ts", encrypt(SEG0));
        files.put("/vod/aes1.ts", encrypt(SEG1));
        files.put("/vod/keys/k.bin", KEY);
        files.put("/vod/clip.mp4", CLIP);
        files.put("/vod/film.mp4", FILM);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (seen) {
                seen.add(Map.entry(path, exchange.getRequestHeaders()));
            }
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = files.get(path);
            int status = body == null ? 404 : blockedAgent != null && agent != null && agent.contains(blockedAgent) ? 403 : 200;
            if (status == 200 && path.endsWith(".m3u8")) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
            }
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status == 200) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    private void put(String path, String playlist) {
        files.put(path, playlist.getBytes(StandardCharsets.UTF_8));
    }

    /** Transport stream packets: 188 bytes each, sync byte 0x47, the rest telling segment and packet apart. */
    static byte[] segment(int id, int packets) {
        byte[] ts = new byte[188 * packets];
        for (int i = 0; i < ts.length; i++) {
            ts[i] = i % 188 == 0 ? 0x47 : (byte) (id * 31 + i);
        }
        return ts;
    }

    static byte[] encrypt(byte[] plain) throws Exception {
        byte[] iv = new byte[16];
        iv[14] = (byte) 0xab;
        iv[15] = (byte) 0xcd;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(plain);
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Headers of the requests for this path, in order. */
    List<Headers> requestsFor(String path) {
        List<Headers> found = new ArrayList<>();
        synchronized (seen) {
            for (Map.Entry<String, Headers> request : seen) {
                if (request.getKey().equals(path)) {
                    found.add(request.getValue());
                }
            }
        }
        return found;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
