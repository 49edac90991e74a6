package com.garvelin.cast.dcasu.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.connectsdk.service.capability.MediaControl.PlayStateStatus;
import com.garvelin.android.utils.NetworkUtils;
import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.c.local.LocalFileServer;
import com.garvelin.cast.dcasu.ui.DCastApplication;
import com.garvelin.cast.dcasu.ui.DirectoryActivity;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Playing a file: tapping a local file while not connected offers to play
 * it here or to connect first; connecting plays it on the device (a DLNA renderer, a Chromecast),
 * which opens the app's /gen/ URL; played to the end it shows as watched and the next tap offers
 * to resume.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /** 2000 ms at the stand-in renderer's nominal 125 bytes per ms. */
    static final int FILE_BYTES = 250_000;

    @Before
    public void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
    }

    @After
    public void leave() throws Exception {
        AppUnderTest.leave();
        System.clearProperty("connectsdk.devices");
    }

    /**
     * Each try sleeps 20 ms of real time, so other threads can work, and idles the looper 50 ms. A
     * condition that is already true returns at once; after 200 failed checks, about 4 s of sleep
     * and 10 s of looper time, the wait fails with "timed out".
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int tries = 0; !condition.call(); tries++) {
            assertTrue("timed out", tries < 200);
            Thread.sleep(20);
            ConnectTest.idle(50);
        }
    }

    /**
     * Starts the app with the device stand-ins on this machine: the app's LAN address, which the
     * devices fetch from, is the loopback one here.
     */
    static DCastApplication startOnLoopback() throws Exception {
        DCastApplication app = AppUnderTest.start();
        NetworkUtils.getIpAddress(true);
        Field ip = NetworkUtils.class.getDeclaredField("ipAddress");
        ip.setAccessible(true);
        Field refreshing = NetworkUtils.class.getDeclaredField("refreshing");
        refreshing.setAccessible(true);
        waitFor(() -> ip.get(null) != null && !(Boolean) refreshing.get(null));
        // The field is static, so the target object is null.
        ip.set(null, "127.0.0.1");
        return app;
    }

    /** Opens the local files server on the Download folder, holding one video, and finds its row. */
    static DirectoryActivity openDownloads(String fileName) throws Exception {
        return openDownloads(fileName, FILE_BYTES);
    }

    static DirectoryActivity openDownloads(String fileName, int bytes) throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(downloads, fileName))) {
            // The content is all zero; the tests use only the file's length, for example the
            // duration of 250,000 / 125 ms.
            out.write(new byte[bytes]);
        }
        Intent open = new Intent(AppUnderTest.start(), DirectoryActivity.class)
                .putExtra("server_unique_id", LocalFileServer.getInstance().getUniqueId(false))
                .putExtra("use_saved_location", false);
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class, open).setup().get();
        // Waits until at least one row has been laid out.
        waitFor(() -> ConnectTest.rows(activity.findViewById(R.id.directory_items), R.id.directory_item_name,
                new ArrayList<>()).size() > 0);
        return activity;
    }

    static View row(DirectoryActivity activity) {
        return row(activity, "Holiday Movie");
    }

    static View row(DirectoryActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.directory_items);
        List<String> names = new ArrayList<>();
        List<View> rows = ConnectTest.rows(list, R.id.directory_item_name, names);
        // Matches the title exactly and returns null when no row has it, which lets callers wait
        // for a row to appear.
        return names.contains(title) ? rows.get(names.indexOf(title)) : null;
    }

    @Test
    public void tappedFilePlaysHereOrOnTheDeviceConnectedFirstAndIsWatchedAtTheEnd() throws Exception {
        System.setProperty("connectsdk.devices", "DLNA:Living room");
        DCastApplication app = startOnLoopback();
        DirectoryActivity activity = openDownloads("Holiday.Movie.2019.mp4");
        CastSessionManager session = CastSessionManager.getInstance(app);

        // Takes every activity start recorded so far, so the next getNextStartedActivity returns
        // the one the play-here choice starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission request of the start
        }
        row(activity).performClick();
        ConnectTest.idle(100);
        // The neutral button, button3, plays the file here; further down, button1 of the same
        // dialog is the choice to connect first.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent here = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, here.getAction());
        assertEquals("video/*", here.getType());
        assertTrue(here.getDataString(), here.getData().getPath().startsWith("/gen/"));

        row(activity).performClick();
        ConnectTest.idle(100);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ConnectTest.idle(1000);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // After the connect-first choice, the picker and its scan settings are the last two
        // dialogs shown, as when they are opened from the cast icon.
        Dialog picker = shown.get(shown.size() - 2);
        ConnectTest.scanForAllTypes(shown.get(shown.size() - 1));
        List<String> names = new ArrayList<>();
        List<View> devices = ConnectTest.rows(picker.findViewById(R.id.connect_dialog_device_list), R.id.device_name, names);
        devices.get(names.indexOf("Living room")).performClick();
        waitFor(() -> session.getPlayStatus() == PlayStateStatus.Playing);
        assertTrue(session.getMediaInfo().getUrl(), session.getMediaInfo().getUrl().startsWith(
                "http://127.0.0.1:" + new java.net.URL(here.getDataString()).getPort() + "/gen/"));
        waitFor(() -> session.getDurationMs() > 0); // fetched once the first position comes in
        // 250,000 bytes / 125 bytes per ms = 2,000 ms.
        assertEquals(FILE_BYTES / 125, session.getDurationMs());
        // Three seconds of looper time outlast the 2 s file, so it plays through to Finished.
        ConnectTest.idle(3000);
        waitFor(() -> session.getPlayStatus() == PlayStateStatus.Finished);

        // Opening the folder again builds the rows afresh, and they should now carry the watched
        // mark.
        DirectoryActivity again = openDownloads("Holiday.Movie.2019.mp4");
        assertEquals(View.VISIBLE, row(again).findViewById(R.id.watched_indicator_background).getVisibility());
        row(again).performClick();
        ConnectTest.idle(100);
        Dialog resume = ShadowDialog.getLatestDialog();
        // Progress 100 shows the resume dialog counting the whole file as played; its positive
        // button then plays the file again.
        assertEquals(100, ((ProgressBar) resume.findViewById(R.id.last_played_progress_bar)).getProgress());
        resume.findViewById(android.R.id.button1).performClick();
        waitFor(() -> session.getPlayStatus() == PlayStateStatus.Playing);
    }

    @Test
    public void chromecastPlaysTheTappedFileFromTheGenUrl() throws Exception {
        System.setProperty("cast.devices", "Kitchen");
        DCastApplication app = startOnLoopback();
        DirectoryActivity activity = openDownloads("Holiday.Movie.2019.mp4");
        CastSessionManager session = CastSessionManager.getInstance(app);
        activity.findViewById(R.id.cast_icon).performClick();
        ConnectTest.idle(1000);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Confirms the scan settings as they open; the device from cast.devices is found without
        // ticking any more kinds.
        shown.get(shown.size() - 1).findViewById(android.R.id.button1).performClick();
        List<String> names = new ArrayList<>();
        ConnectTest.rows(shown.get(shown.size() - 2).findViewById(R.id.connect_dialog_device_list),
                R.id.device_name, names).get(names.indexOf("Kitchen")).performClick();
        waitFor(session::isConnected);

        row(activity).performClick();
        // While connected, a tap plays the file on the device directly, and the test waits for
        // Playing with no choice dialog in between.
        waitFor(() -> session.getPlayStatus() == PlayStateStatus.Playing);
        assertTrue(session.getMediaInfo().getUrl(), session.getMediaInfo().getUrl().startsWith("http://127.0.0.1:"));
        // The device's URL carries the file name after /gen/.
        assertTrue(session.getMediaInfo().getUrl().contains("/gen/Holiday.Movie.2019.mp4"));
        System.clearProperty("cast.devices");
    }
}
