package com.garvelin.cast.dcasu.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.android.utils.crypto.CryptoUtils;
import com.garvelin.cast.dcasu.playback.ApiKeys;
import com.garvelin.cast.dcasu.server.MediaEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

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
 * J58 with the SDK pointed at a stand-in Dropbox API through the "dbx" setting app.dropbox.host.
 * The SDK speaks https on the default port, so the stand-in (on 127.0.0.1, a port chosen at run
 * time) is reached as the https proxy for that host name. The sign-in is skipped by storing a
 * token as finishAuth does.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String HOST = "dropbox.stand-in";
    private static final String[] PROPERTIES = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType",
            "javax.net.ssl.trustStorePassword", "https.proxyHost", "https.proxyPort"};
    private final String[] saved = new String[PROPERTIES.length];
    private MockWebServer api;
    private final byte[] content = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final String FILE = "{\".tag\":\"file\",\"name\":\"clip.mp4\",\"id\":\"id:a4ayc_80_OEAAAAAAAAAXw\","
            + "\"client_modified\":\"2019-05-12T15:50:38Z\",\"server_modified\":\"2019-05-13T15:50:38Z\","
            + "\"rev\":\"a1c10ce0dd78\",\"size\":16,\"path_lower\":\"/movies/clip.mp4\",\"path_display\":\"/Movies/clip.mp4\"}";

    @BeforeClass
    public static void offline() {
        AppUnderTest.noOutsideNetwork();
    }

    @AfterClass
    public static void leave() throws Exception {
        AppUnderTest.leave();
    }

    @Before
    public void startStandIn() throws Exception {
        AppUnderTest.start();
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
        // The app's own OkHttp client trusts what the platform trusts: a trust store with this certificate.
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("stand-in", certificate.certificate());
        File trustFile = folder.newFile("trust.jks");
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, "changeit".toCharArray());
        }
        for (int i = 0; i < PROPERTIES.length; i++) {
            saved[i] = System.getProperty(PROPERTIES[i]);
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        api = new MockWebServer();
        api.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        api.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
                if (!"Bearer stand-in-token".equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401);
                }
                switch (request.getPath()) {
                    case "/2/users/get_current_account":
                        return json("{\"account_id\":\"dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc\","
                                + "\"name\":{\"given_name\":\"Stand\",\"surname\":\"In\",\"familiar_name\":\"Stand\","
                                + "\"display_name\":\"Stand In\",\"abbreviated_name\":\"SI\"},\"email\":\"stand.in@example.org\","
                                + "\"email_verified\":true,\"disabled\":false,\"locale\":\"en\",\"referral_link\":\"https://example.org/r\","
                                + "\"is_paired\":false,\"account_type\":{\".tag\":\"basic\"},"
                                + "\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"3235641\",\"home_namespace_id\":\"3235641\"}}");
                    case "/2/files/get_metadata":
                        return json(FILE);
                    case "/2/files/get_temporary_link":
                        return json("{\"metadata\":" + FILE + ",\"link\":\"https://dl.example.org/clip.mp4\"}");
                    case "/2/files/download":
                        String[] range = request.getHeader("Range").substring("bytes=".length()).split("-");
                        return new MockResponse().setResponseCode(206).setHeader("Dropbox-API-Result", FILE)
                                .setBody(new Buffer().write(Arrays.copyOfRange(content,
                                        Integer.parseInt(range[0]), Integer.parseInt(range[1]) + 1)));
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        api.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(api.getPort()));
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    @After
    public void stopStandIn() throws Exception {
        for (int i = 0; i < PROPERTIES.length; i++) {
            if (saved[i] == null) {
                System.clearProperty(PROPERTIES[i]);
            } else {
                System.setProperty(PROPERTIES[i], saved[i]);
            }
        }
        if (api != null) {
            api.shutdown();
        }
    }

    @Test
    public void talksToTheConfiguredHostAndStreamsARange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("dbx", Context.MODE_PRIVATE).edit()
                .putString("app.dropbox.tk", CryptoUtils.encrypt(ApiKeys.secretKey, ApiKeys.keyBytes, "stand-in-token"))
                .putString("app.dropbox.host", HOST)
                .commit();
        DropboxServer.createClient(context, true);
        DropboxServer server = new DropboxServer(context, new DropboxManager(context), new DropboxAccount(context));
        assertEquals("Stand In", server.getDisplayName2());

        MediaEntry file = server.getFileByPath("/Movies/clip.mp4");
        assertEquals("https://dl.example.org/clip.mp4", file.getFileUrl());
        assertEquals(content.length, file.getSize());
        byte[] read = new byte[4];
        try (InputStream in = server.openStream(file, 10, 13)) {
            assertEquals(4, in.read(read));
        }
        assertArrayEquals("abcd".getBytes(StandardCharsets.US_ASCII), read);
    }
}
