package com.garvelin.cast.dcasu.subtitles;

import static com.garvelin.cast.dcasu.subtitles.SubtitleScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.RendererService;
import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.ui.ServerListActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Subtitles from a web page: a page's text shared to the app links a video and its SubRip
 * subtitle on a local origin; the video plays, the subtitles dialog lists the page's subtitle,
 * and the one chosen is downloaded, converted and fetched by the Fire TV as WebVTT.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageSubtitlesTest {
    /**
     * Created in the test; stopOrigin closes it after each test.
     */
    private HttpServer origin;

    @BeforeClass
    public static void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
        // Gives fireTv() a FireTV service and connect a device named "Fire stick".
        System.setProperty("connectsdk.devices", "FireTV:Fire stick");
    }

    @AfterClass
    public static void leave() throws Exception {
        SubtitleScreens.leave();
    }

    @After
    public void stopOrigin() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        origin.stop(0);
    }

    private static RendererService fireTv() {
        return (RendererService) DiscoveryManager.getInstance().getAllDevices().values().iterator().next()
                .getServiceByName("FireTV");
    }

    @Test
    public void subtitleLinkedBesideTheVideoIsListedAndReachesTheDevice() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/show.mp4", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            // The declared length matches the 2,000,000 zero bytes written, so the client reads a
            // complete fixed-length body.
            exchange.sendResponseHeaders(200, 2_000_000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2_000_000]);
            }
        });
        // This path is listed beside the video in the shared text, so the app offers it as a page
        // subtitle.
        origin.createContext("/show.en.srt", exchange -> {
            byte[] srt = "1\n00:00:01,000 --> 00:00:02,500\nHello there\n\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, srt.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(srt);
            }
        });
        origin.start();
        String base = "http://127.0.0.1:" + origin.getAddress().getPort();

        // Only startApp is used, because this test opens the share screen rather than the Download
        // folder.
        startApp("pref_dt_fling");
        // The app puts SpongyCastle first among the providers; on a desktop JVM its key stores
        // then take over the JDK's trust store, which OkHttp loads (Android has its own): last here.
        Provider spongyCastle = Security.getProvider("SC");
        // Removing and re-adding moves the provider to the end of the list, so the JDK trust store
        // is found first.
        Security.removeProvider("SC");
        Security.addProvider(spongyCastle);
        // The activity controller is kept so the share can be delivered later through newIntent.
        ActivityController<ServerListActivity> screen = Robolectric.buildActivity(ServerListActivity.class).setup();
        SubtitleScreens.connect(screen.get(), "Fire stick");
        // Recorded before the share so subtitlesDialog waits for a dialog opened after it.
        Dialog before = ShadowDialog.getLatestDialog();
        // An ACTION_SEND text/plain share whose text holds both links, delivered to the activity
        // that is already running.
        screen.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                "Episode 2 " + base + "/show.mp4 with subtitles at " + base + "/show.en.srt"));

        // subtitlesDialog also presses resume if a saved position for this file is offered first.
        Dialog subtitles = subtitlesDialog(before);
        View fromPage = subtitles.findViewById(R.id.subtitles_from_page);
        assertEquals(View.VISIBLE, fromPage.getVisibility());
        fromPage.performClick();
        // The link list is found by type under the dialog's decor view, as the list is not looked
        // up by id here.
        ListView links = find(nextDialog(subtitles).getWindow().getDecorView(), ListView.class);
        waitForRow(links, R.id.webpage_sub_address, base + "/show.en.srt").performClick();

        // No earlier URL is compared, so any fetched text after the pick is taken as the result.
        waitFor("the device to fetch the subtitle", () -> fireTv().getSubtitleText() != null);
        assertTrue(fireTv().getSubtitleUrl(), fireTv().getSubtitleUrl().matches("http://[^/]+/subtitle/[^/]+/subtitle\\.vtt"));
        // The SRT time "00:00:01,000" is expected as "00:01.000" after conversion; CRLF is
        // normalised before comparing.
        assertEquals("WEBVTT\n\n00:01.000 --> 00:02.500\nHello there\n\n",
                fireTv().getSubtitleText().replace("\r\n", "\n"));
    }
}
