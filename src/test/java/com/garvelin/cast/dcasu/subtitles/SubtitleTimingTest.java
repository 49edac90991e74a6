/*
 * Checks that subtitle timing shifts every cue the Fire TV fetches. A WebVTT file sharing VIDEO's
 * base name is written to Download and picked through the file list. The test waits until the
 * device plays with it, then reopens the subtitles dialog, where the timing entry should now be
 * shown. A single "+" click is expected to replay with t=1000 in the subtitle URL and cues one
 * second later.
 */
package com.garvelin.cast.dcasu.subtitles;

import static com.garvelin.cast.dcasu.subtitles.SubtitleScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.RendererService;
import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.ui.DirectoryActivity;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;

import java.io.File;
import java.util.Objects;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Subtitle timing: while a file plays on the Fire TV with a WebVTT subtitle, the
 * subtitles dialog offers timing; "+" (1 s, the step preselected) replays the media with the
 * subtitle URL's t=1000, and what the device then fetches has every cue one second later.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitleTimingTest {

    @BeforeClass
    public static void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
        // Same device setting as the other FireTV subtitle tests: the service fireTv() reads and
        // the name connect taps.
        System.setProperty("connectsdk.devices", "FireTV:Fire stick");
    }

    @AfterClass
    public static void leave() throws Exception {
        SubtitleScreens.leave();
    }

    /**
     * Returns the first discovered device's FireTV service, which is the Fire stick when it is the
     * only device.
     */
    private static RendererService fireTv() {
        return (RendererService) DiscoveryManager.getInstance().getAllDevices().values().iterator().next()
                .getServiceByName("FireTV");
    }

    @Test
    public void plusOneSecondShiftsEveryCueTheDeviceFetches() throws Exception {
        DirectoryActivity activity = openDownloads("pref_dt_fling");
        // Written beside VIDEO under the same base name, so the file list can offer it; cues start
        // at 1 s and 60 s so both shifts are visible.
        write(new File(downloads(), "Some.Show.S01E02.vtt"),
                "WEBVTT\n\n00:01.000 --> 00:02.500\nHello there\n\n01:00.000 --> 01:03.000\nGoodbye\n\n");
        SubtitleScreens.connect(activity, "Fire stick");
        // Kept to detect the URL change that marks the chosen subtitle reaching the device.
        String before = fireTv().getSubtitleUrl();
        Dialog subtitles = tapVideo(activity);
        // Timing stays hidden until a subtitle is in use.
        assertEquals(View.GONE, subtitles.findViewById(R.id.subtitle_timing).getVisibility());
        subtitles.findViewById(R.id.find_subtitles_file).performClick();
        ListView files = nextDialog(subtitles).findViewById(R.id.file_list);
        // Tapping the file row starts playback with that subtitle.
        waitForRow(files, R.id.subtitle_file_list_item_file_name, "Some.Show.S01E02.vtt").performClick();
        waitFor("playing with the subtitle", () -> !Objects.equals(before, fireTv().getSubtitleUrl())
                && fireTv().getSubtitleText() != null
                && CastSessionManager.getInstance(null).isPlaying());

        // A second tap on the playing file reopens the subtitles dialog, now with timing offered.
        subtitles = tapVideo(activity);
        View timing = subtitles.findViewById(R.id.subtitle_timing);
        assertEquals(View.VISIBLE, timing.getVisibility());
        timing.performClick();
        Dialog timingDialog = nextDialog(subtitles);
        // One "+" press uses the preselected 1 s step, which becomes t=1000 in milliseconds.
        timingDialog.findViewById(R.id.add_selector).performClick();

        // Polls the URL for the offset; the text is then checked against the shifted cues.
        waitFor("the re-timed subtitle", () -> fireTv().getSubtitleUrl().contains("t=1000")
                && fireTv().getSubtitleText() != null);
        // Each time gains 1000 ms: 00:01.000 becomes 00:02.000, 00:02.500 becomes 00:03.500, and
        // 01:00.000 becomes 01:01.000.
        assertEquals("WEBVTT\n\n00:02.000 --> 00:03.500\nHello there\n\n01:01.000 --> 01:04.000\nGoodbye\n\n",
                fireTv().getSubtitleText().replace("\r\n", "\n"));
    }
}
