package com.garvelin.cast.dcasu.server.webdav;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.ServerForm;
import com.garvelin.testsupport.WebDavServerFixture;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WebDAV against Debian's Apache mod_dav (Basic auth) on 127.0.0.1: added through its form, browsed, streamed. */
@RunWith(RobolectricTestRunner.class)
public class WebDavServerTest {
    private static WebDavServerFixture dav;

    @BeforeClass
    public static void startDav() throws IOException {
        AppUnderTest.noOutsideNetwork();
        // The app puts SpongyCastle first, whose PKCS12 store can't read the JDK's password-less
        // cacerts, which OkHttp's TLS set-up loads even for plain http.
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        dav = WebDavServerFixture.start();
    }

    @AfterClass
    public static void stopDav() throws Exception {
        dav.stop();
        System.clearProperty("javax.net.ssl.trustStoreType");
        AppUnderTest.leave();
    }

    @Test
    public void addedThroughItsFormBrowsesAndStreams() throws Exception {
        ServerForm.open(R.id.add_webdav)
                .fill(dav.getHost(), dav.getPort(), "/", dav.getUser(), null)
                .testWrongThenRight("PROPFIND /: 401 Unauthorized", dav.getPassword())
                .addBrowseAndStream(dav.getHost() + ":" + dav.getPort(), dav.getFolder(), "clip", dav.getFileBytes());
    }
}
