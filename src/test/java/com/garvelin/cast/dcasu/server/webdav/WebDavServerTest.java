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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;
import org.apache.jackrabbit.webdav.property.ResourceType;
import org.apache.jackrabbit.webdav.util.HttpDateFormat;
import org.apache.jackrabbit.webdav.xml.DomUtil;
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
import org.w3c.dom.Document;

/**
 * J55 against a small WebDAV server on 127.0.0.1 (basic auth, PROPFIND answered with a jackrabbit
 * multistatus, GET with Range) that serves a temporary folder under /dav.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer httpd;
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
    public void startServer() throws Exception {
        AppUnderTest.start();
        File movies = folder.newFolder("movies");
        Files.write(new File(movies, "my clip.mp4").toPath(), content);
        httpd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpd.createContext("/dav", this::handle);
        httpd.start();
    }

    @After
    public void stopServer() {
        httpd.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String auth = "Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes(StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder.getRoot(), path.substring("/dav".length()));
        byte[] body = new byte[0];
        int status;
        if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (!file.exists()) {
            status = 404;
        } else if ("PROPFIND".equals(exchange.getRequestMethod())) {
            MultiStatus multiStatus = new MultiStatus();
            multiStatus.addResponse(describe(path, file));
            File[] children = file.listFiles();
            if ("1".equals(exchange.getRequestHeaders().getFirst("Depth")) && children != null) {
                for (File child : children) {
                    multiStatus.addResponse(describe(path + "/" + child.getName(), child));
                }
            }
            try {
                Document document = DomUtil.createDocument();
                document.appendChild(multiStatus.toXml(document));
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
                body = out.toByteArray();
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            status = 207;
        } else {
            body = Files.readAllBytes(file.toPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            status = 200;
            if (range != null) {
                String[] bounds = range.substring("bytes=".length()).split("-");
                int from = Integer.parseInt(bounds[0]);
                int to = bounds.length > 1 ? Integer.parseInt(bounds[1]) : body.length - 1;
                body = java.util.Arrays.copyOfRange(body, from, to + 1);
                status = 206;
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static MultiStatusResponse describe(String path, File file) {
        String href = URI.create("x:" + path.replace(" ", "%20")).getRawSchemeSpecificPart();
        MultiStatusResponse response = new MultiStatusResponse(href, (String) null);
        response.add(new ResourceType(file.isDirectory() ? ResourceType.COLLECTION : ResourceType.DEFAULT_RESOURCE));
        if (file.isFile()) {
            response.add(new DefaultDavProperty<>(DavPropertyName.GETCONTENTLENGTH, String.valueOf(file.length())));
            response.add(new DefaultDavProperty<>(DavPropertyName.GETLASTMODIFIED,
                    HttpDateFormat.modificationDateFormat().format(new Date(file.lastModified()))));
        }
        return response;
    }

    private WebDavServer server(String password) {
        Context context = RuntimeEnvironment.getApplication();
        return new WebDavServer(context, new WebDavServerManager(context),
                new WebDavServerEntry(1, "127.0.0.1", httpd.getAddress().getPort(), false, "dav", "bob", password));
    }

    @Test
    public void listsAFolderAndStreamsARangeOfAFile() throws Exception {
        final WebDavServer server = server("secret");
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
        server.listDirectory(new DirectoryInfo(null, "root", "/dav/movies"));
        assertTrue(listed.await(10, TimeUnit.SECONDS));
        assertEquals(1, entries.get().size());
        ServerEntry listedFile = entries.get().get(0);
        assertEquals("/dav/movies/my clip.mp4", listedFile.getId());
        assertEquals(content.length, ((MediaEntry) listedFile).getSize());

        MediaEntry file = server.getFileByPath("/dav/movies/my clip.mp4");
        byte[] read = new byte[4];
        try (InputStream in = server.openStream(file, 10, 13)) {
            assertEquals(4, in.read(read));
            assertEquals(-1, in.read());
        }
        assertArrayEquals("abcd".getBytes(StandardCharsets.US_ASCII), read);
    }

    @Test
    public void connectionTestReportsAWrongPassword() throws Exception {
        try {
            WebDavServer.testConnection("127.0.0.1", httpd.getAddress().getPort(), "dav", "bob", "wrong", false);
            fail();
        } catch (DavException e) {
            assertEquals(401, e.getErrorCode());
        }
    }
}
