package com.garvelin.cast.dcasu.subtitles;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.c.local.LocalFileServer;
import com.garvelin.cast.dcasu.playback.AppSettings;
import com.garvelin.cast.dcasu.playback.PlaybackManager;
import com.garvelin.cast.dcasu.ui.DCastApplication;
import com.garvelin.cast.dcasu.ui.DirectoryActivity;
import com.garvelin.cast.util.connectsdkhelper.control.CastPreferences;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.DeviceType;
import com.connectsdk.discovery.DiscoveryManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the subtitle tests do as a user: the app started from its manifest with "ask for subtitles
 * before playing" on and one kind of stand-in device enabled, the Download folder opened from the
 * local files server, the device connected through the device picker, a file tapped.
 */
final class SubtitleScreens {
    static final String VIDEO = "Some.Show.S01E02.mp4";

    private SubtitleScreens() {}

    static File downloads() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir;
    }

    static void write(File file, String text) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Starts the app with subtitles prompted and that device type's setting on. */
    static DCastApplication startApp(String devicePrefKey) throws Exception {
        DCastApplication app = (DCastApplication) org.robolectric.RuntimeEnvironment.getApplication();
        CastPreferences.setBooleanPref(app, devicePrefKey, true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_prompt_subtitles), true).commit();
        AppSettings.loadSettings(app);
        AppUnderTest.start();
        // PlaybackManager keeps the session it found when its class loaded, which in this shared
        // test JVM may be an earlier test's.
        Field castControl = PlaybackManager.class.getDeclaredField("castControl");
        castControl.setAccessible(true);
        castControl.set(null, CastSessionManager.getInstance(null));
        return app;
    }

    /** Starts the app as startApp does and opens the Download folder (holding VIDEO) in the folder screen. */
    static DirectoryActivity openDownloads(String devicePrefKey) throws Exception {
        DCastApplication app = startApp(devicePrefKey);
        // Ten minutes long at the stand-in device's nominal rate (a sparse file).
        try (RandomAccessFile video = new RandomAccessFile(new File(downloads(), VIDEO), "rw")) {
            video.setLength(75_000_000);
        }
        Intent open = new Intent(app, DirectoryActivity.class)
                .putExtra("server_unique_id", LocalFileServer.getInstance().getUniqueId(false))
                .putExtra("use_saved_location", false);
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class, open).setup().get();
        idle(500);
        return activity;
    }

    /**
     * For @AfterClass: disconnects and takes the stand-in devices off the discovery manager (which
     * outlives the test class), then leaves as AppUnderTest does.
     */
    static void leave() throws Exception {
        CastSessionManager session = CastSessionManager.getInstance(null);
        if (session.isConnected()) {
            session.disconnect();
        }
        for (DeviceType type : DeviceType.values()) {
            DiscoveryManager.getInstance().unregisterDeviceService(type.getServiceClass(), type.getDiscoveryClass());
        }
        AppUnderTest.leave();
        System.clearProperty("connectsdk.devices");
        System.clearProperty("cast.devices");
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle(100);
        }
    }

    /** Lays the view out as on a phone screen. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, Math.max(view.getMeasuredHeight(), 1));
    }

    /** The row of a list (RecyclerView or ListView) whose text view of that id shows the text. */
    static View row(ViewGroup list, int textId, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(textId);
            if (name != null && name.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The first view of that type under the root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View waitForRow(ViewGroup list, int textId, String text) throws Exception {
        final View[] found = new View[1];
        waitFor("a row showing " + text, () -> (found[0] = row(list, textId, text)) != null);
        return found[0];
    }

    /** Opens the device picker and taps the device of that name. */
    static void connect(Activity activity, String deviceName) throws Exception {
        CastSessionManager.getInstance(null).showDevicePicker(activity, true, null);
        idle(1000);
        RecyclerView devices = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown.findViewById(R.id.connect_dialog_device_list) != null) {
                devices = shown.findViewById(R.id.connect_dialog_device_list);
            }
        }
        waitForRow(devices, R.id.device_name, deviceName).performClick();
        waitFor("connected to " + deviceName,
                () -> CastSessionManager.getInstance(null).isConnected());
    }

    /** Taps the file in the folder list and returns the subtitles dialog that opens. */
    static Dialog tapVideo(DirectoryActivity activity) throws Exception {
        RecyclerView list = activity.findViewById(R.id.directory_items);
        Dialog before = ShadowDialog.getLatestDialog();
        waitForRow(list, R.id.directory_item_name, "Some Show").performClick();
        return subtitlesDialog(before);
    }

    /** Waits for the subtitles dialog to open after that one (resuming where a resume is offered). */
    static Dialog subtitlesDialog(Dialog before) throws Exception {
        waitFor("the subtitles dialog", () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != before && latest.isShowing() && latest.findViewById(R.id.last_played_play_button) != null) {
                // a position saved for this file earlier: resume from it
                latest.findViewById(R.id.last_played_play_button).performClick();
            }
            return latest != before && latest.findViewById(R.id.find_subtitles_file) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog opened last, once one other than that is showing. */
    static Dialog nextDialog(Dialog before) throws Exception {
        waitFor("a new dialog", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }
}
