/*
 * Drives the subtitle search end to end against a local XML-RPC server built from a temporary
 * folder of SRT files. The class setup picks the FireTV device the test connects to, and each test
 * starts its own server. The test walks the login, search, logout and anonymous-login dialogs in
 * the order the app opens them. It then checks the URL and WebVTT text the FireTV service last
 * fetched. The class teardown clears the server URL property so later classes in the same JVM do
 * not reach a stopped server.
 */
package com.garvelin.cast.dcasu.subtitles;

import static com.garvelin.cast.dcasu.subtitles.SubtitleScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.RendererService;
import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.ui.DirectoryActivity;
import com.garvelin.standin.SubtitleSearchStandIn;
import com.lordevia.SubtitleService;

import java.io.File;
import java.nio.file.Files;
import java.util.Objects;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Searching the subtitle service through the stand-in XML-RPC server: a wrong
 * password is refused in the login dialog, the account logs in, the search dialog comes prefilled
 * from the playing file's name (title, season, episode) and lists only that episode in the phone's
 * language; log out brings the login back, an anonymous login searches again, and the subtitle
 * tapped is downloaded and given to the Fire TV as WebVTT.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitleSearchTest {
    /**
     * Assigned inside the test, not in a setup method, because the served folder and credentials
     * belong to that test; stopService relies on it having been set.
     */
    private SubtitleSearchStandIn service;

    @BeforeClass
    public static void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
        // Pairs the type FireTV, the service name fireTv() looks up, with the name "Fire stick"
        // that connect taps in the device picker; SubtitleScreens.leave clears it.
        System.setProperty("connectsdk.devices", "FireTV:Fire stick");
    }

    @AfterClass
    public static void leave() throws Exception {
        SubtitleScreens.leave();
        // The test set this to the local server's URL; left set, a later class would still be
        // pointed at a server that is no longer running.
        System.clearProperty(SubtitleService.SERVER_URL_PROPERTY);
    }

    @After
    public void stopService() {
        // Runs after each test, so every server started by a test is shut down even when an
        // assertion fails.
        service.stop();
    }

    /**
     * Takes the first discovered device and its FireTV service; with one configured device that is
     * the Fire stick, and with none the iterator throws NoSuchElementException.
     */
    private static RendererService fireTv() {
        return (RendererService) DiscoveryManager.getInstance().getAllDevices().values().iterator().next()
                .getServiceByName("FireTV");
    }

    /**
     * Sets the text directly, with no key events, which is enough for the dialogs that read the
     * field when a button is clicked.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits for the search dialog and its one result, and returns the dialog. */
    private static Dialog searchResults(Dialog before) throws Exception {
        // The search form is prefilled from VIDEO, "Some.Show.S01E02.mp4": title "Some Show",
        // season "1", episode "2".
        Dialog search = nextDialog(before);
        assertEquals("Some Show", text(search, R.id.video_name));
        assertEquals("1", text(search, R.id.season));
        assertEquals("2", text(search, R.id.episode));
        RecyclerView results = search.findViewById(R.id.subtitle_search_result);
        waitForRow(results, R.id.title, "Some.Show.S01E02");
        // Exactly one result is checked after waiting for the S01E02 row, so the French file and
        // the S01E03 file must both have been filtered out.
        assertEquals(1, results.getAdapter().getItemCount());
        return search;
    }

    @Test
    public void logInSearchLogOutAndDownloadAnonymously() throws Exception {
        // Each file name carries the episode and a language code, which gives one match, one
        // wrong-language file and one wrong-episode file.
        File folder = Files.createTempDirectory("subtitle-service").toFile();
        String srt = "1\n00:00:01,000 --> 00:00:02,500\nHello there\n\n";
        write(new File(folder, "Some.Show.S01E02.eng.srt"), srt);
        write(new File(folder, "Some.Show.S01E02.fre.srt"), srt.replace("Hello there", "Bonjour"));
        write(new File(folder, "Some.Show.S01E03.eng.srt"), srt.replace("Hello there", "Next week"));
        // Only this user and password are accepted, so "wrong" below is refused.
        service = new SubtitleSearchStandIn(folder, "alice", "s3cret");
        service.start();
        // Set before the app starts so the subtitle client talks to this local server and never to
        // the outside network.
        System.setProperty(SubtitleService.SERVER_URL_PROPERTY, service.getUrl());

        DirectoryActivity activity = openDownloads("pref_dt_fling");
        SubtitleScreens.connect(activity, "Fire stick");
        // Captured before anything is played, so the final wait can tell a new subtitle URL from
        // whatever the device already held.
        String before = fireTv().getSubtitleUrl();
        Dialog subtitles = tapVideo(activity);
        subtitles.findViewById(R.id.open_subtitles_button).performClick();

        Dialog login = nextDialog(subtitles);
        type(login, R.id.username, "alice");
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.login).performClick();
        View error = login.findViewById(R.id.login_error);
        // The error view is fetched once and polled, because the refusal arrives only after the
        // server answers.
        waitFor("the login to be refused", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.unable_to_login_error_message), ((TextView) error).getText().toString());
        type(login, R.id.password, "s3cret");
        login.findViewById(R.id.login).performClick();

        Dialog search = searchResults(login);
        // The search dialog's positive button logs out and brings the login dialog back.
        search.findViewById(android.R.id.button1).performClick(); // log out
        Dialog again = nextDialog(search);
        // The login form remembers the last user name even after logout.
        assertEquals("alice", text(again, R.id.username));
        again.findViewById(R.id.login_anonymous).performClick();

        search = searchResults(again);
        RecyclerView results = search.findViewById(R.id.subtitle_search_result);
        // No wait is needed here because searchResults has already waited for this row.
        row(results, R.id.title, "Some.Show.S01E02").performClick();

        // Both conditions are required: a changed URL alone does not mean the device has finished
        // fetching the text.
        waitFor("the device to fetch the subtitle", () -> !Objects.equals(before, fireTv().getSubtitleUrl())
                && fireTv().getSubtitleText() != null);
        // The device is given a URL served by the app, in the form /subtitle/<id>/subtitle.vtt,
        // and not the service's own address.
        assertTrue(fireTv().getSubtitleUrl(), fireTv().getSubtitleUrl().matches("http://[^/]+/subtitle/[^/]+/subtitle\\.vtt"));
        // SRT "00:00:01,000" becomes WebVTT "00:01.000" under a WEBVTT header; CRLF is folded to
        // LF so only the content is compared.
        assertEquals("WEBVTT\n\n00:01.000 --> 00:02.500\nHello there\n\n",
                fireTv().getSubtitleText().replace("\r\n", "\n"));
    }
}
