package com.garvelin.cast.dcasu.subtitles;

import static com.garvelin.cast.dcasu.subtitles.SubtitleScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.RendererService;
import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.ui.DirectoryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Choosing a subtitle file: before playing, the subtitles dialog's file chooser
 * opens a .zip in the Download folder and picks the SubRip file inside; the Fire TV (WebVTT only)
 * is given /subtitle/<id>/subtitle.vtt and fetches it as WebVTT. A file that is no subtitle is
 * refused with the app's message.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitleFileTest {
    /**
     * Two numbered SubRip cues, the second a minute in, so the expected WebVTT shows both the
     * hour-less timestamps and the comma turned into a dot.
     */
    private static final String SRT = "1\n00:00:01,000 --> 00:00:02,500\nHello there\n\n"
            + "2\n00:01:00,000 --> 00:01:03,000\nGoodbye\n\n";

    private DirectoryActivity activity;

    @BeforeClass
    public static void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
        // Uses the same kind:name form that Casting builds for its device.
        System.setProperty("connectsdk.devices", "FireTV:Fire stick");
    }

    @AfterClass
    public static void leave() throws Exception {
        SubtitleScreens.leave();
    }

    @Before
    public void connect() throws Exception {
        activity = openDownloads("pref_dt_fling");
        SubtitleScreens.connect(activity, "Fire stick");
    }

    @After
    public void disconnect() {
        com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager.getInstance(null).disconnect();
    }

    /**
     * Takes the first device known to discovery, so it depends on the Fire stick being the only
     * one.
     */
    private static RendererService fireTv() {
        return (RendererService) DiscoveryManager.getInstance().getAllDevices().values().iterator().next()
                .getServiceByName("FireTV");
    }

    /** Opens the file chooser from the subtitles dialog and returns its list. */
    private ListView openChooser() throws Exception {
        Dialog subtitles = tapVideo(activity);
        subtitles.findViewById(R.id.find_subtitles_file).performClick();
        return nextDialog(subtitles).findViewById(R.id.file_list);
    }

    @Test
    public void srtInsideAZipReachesTheDeviceAsWebVtt() throws Exception {
        // Try-with-resources writes the zip's single entry and finishes the archive before the
        // chooser can list it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(downloads(), "subs.zip")))) {
            zip.putNextEntry(new ZipEntry("Some.Show.S01E02.srt"));
            zip.write(SRT.getBytes(StandardCharsets.UTF_8));
        }
        // Recorded so the wait below can tell a new subtitle from whatever the device held before.
        String before = fireTv().getSubtitleUrl();
        ListView files = openChooser();
        waitForRow(files, R.id.subtitle_file_list_item_file_name, "subs.zip").performClick();
        // Picking the zip shows its entries in the same list, where the SubRip file is then
        // picked.
        waitForRow(files, R.id.subtitle_file_list_item_file_name, "Some.Show.S01E02.srt").performClick();

        waitFor("the device to fetch the subtitle", () -> !Objects.equals(before, fireTv().getSubtitleUrl())
                && fireTv().getSubtitleText() != null);
        assertTrue(fireTv().getSubtitleUrl(), fireTv().getSubtitleUrl().matches("http://[^/]+/subtitle/[^/]+/subtitle\\.vtt"));
        // Cue numbers are dropped and 00:00:01,000 becomes 00:01.000; CRLF endings are folded to
        // LF before comparing.
        assertEquals("WEBVTT\n\n00:01.000 --> 00:02.500\nHello there\n\n01:00.000 --> 01:03.000\nGoodbye\n\n",
                fireTv().getSubtitleText().replace("\r\n", "\n"));
    }

    @Test
    public void aFileThatIsNoSubtitleIsRefused() throws Exception {
        write(new File(downloads(), "notes.srt"), "Shopping list\nmilk, bread\n");
        String before = fireTv().getSubtitleUrl();
        ListView files = openChooser();
        waitForRow(files, R.id.subtitle_file_list_item_file_name, "notes.srt").performClick();
        // No subtitle change is awaited here, so the app is given time to fail and show its toast.
        idle(500);

        assertEquals(activity.getString(R.string.error_converting_subtitle_message), ShadowToast.getTextOfLatestToast());
        // A refused file must leave the device's subtitle URL as it was.
        assertEquals(before, fireTv().getSubtitleUrl());
    }
}
