// Shared ground of the stand-in servers (Dropbox, Google Drive, subtitle search) that replace outside
// services no test or local run can reach: a JDK HttpServer on 127.0.0.1 at a free port, serving one
// local folder, with byte-range file replies.
package com.garvelin.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LocalHttpServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        String[] pairs = {"mp4", "video/mp4", "m4v", "video/x-m4v", "mkv", "video/x-matroska", "webm", "video/webm",
                "avi", "video/x-msvideo", "mov", "video/quicktime", "ts", "video/mp2t", "mp3", "audio/mpeg",
                "m4a", "audio/mp4", "flac", "audio/flac", "ogg", "audio/ogg", "wav", "audio/wav",
                "srt", "application/x-subrip", "vtt", "text/vtt", "jpg", "image/jpeg", "jpeg", "image/jpeg",
                "png", "image/png", "gif", "image/gif", "bmp", "image/bmp"};
        for (int i = 0; i < pairs.length; i += 2) {
            TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    /** The folder served; every path the server answers for lies inside it. */
    protected final File folder;
    private HttpServer server;
    private ExecutorService executor;

    protected LocalHttpServer(File folder) {
        this.folder = folder;
    }

    /** Listens on 127.0.0.1 at a port the system picks. */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, without a trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;

    private void dispatch(HttpExchange exchange) {
        try {
            handle(exchange);
        } catch (Throwable th) {
            try {
                send(exchange, 500, "text/plain", String.valueOf(th).getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ignored) {
                // headers were already sent
            }
        } finally {
            exchange.close();
        }
    }

    protected static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Sends the file, or the one byte range the Range header asks for (206, or 416 when it lies
     * past the end).
     */
    protected static void sendFile(HttpExchange exchange, File file, String contentType) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // Only one range per request is served. A header that does not fit the single
        // bytes=start-end form, such as a list of ranges, gets the whole file with 200, which HTTP
        // allows because a server may ignore Range.
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(m.group(2)));
                }
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, null, new byte[0]);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", contentType);
        long count = end - start + 1;
        if ("HEAD".equals(exchange.getRequestMethod()) || count <= 0) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(Math.max(0, count)));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                count -= read;
            }
        } catch (IOException closedByClient) {
            // a player that has read enough closes the stream
        }
    }

    protected static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        }
        return out.toByteArray();
    }

    protected static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        return query(exchange.getRequestURI());
    }

    /** The decoded parameters of the address's query. */
    protected static Map<String, String> query(java.net.URI address) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        String raw = address.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** The folder's children sorted by name, ignoring case, each folder followed by its own when recursive. */
    protected static void collect(File dir, boolean recursive, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File child : children) {
            out.add(child);
            if (recursive && child.isDirectory()) {
                collect(child, true, out);
            }
        }
    }

    protected static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        return type == null ? "application/octet-stream" : type;
    }

    /** The folder's path of the file, "" for the folder itself, "/"-separated. */
    protected String relativePath(File file) {
        String root = folder.getAbsolutePath();
        String path = file.getAbsolutePath();
        return path.length() <= root.length() ? "" : path.substring(root.length() + 1).replace(File.separatorChar, '/');
    }

    /** The file at a "/"-separated path below the folder, or null; "." and ".." lead nowhere. */
    protected File fileAt(String relative) {
        File file = folder;
        for (String part : relative.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.equals(".") || part.equals("..") || !file.isDirectory()) {
                return null;
            }
            file = new File(file, part);
        }
        return file.exists() ? file : null;
    }
}
