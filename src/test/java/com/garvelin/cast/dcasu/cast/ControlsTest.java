/*
 * Plays one video on a DLNA device and works it through the app's control surfaces, checking each
 * change through CastSessionManager's play status, the seek position or the volume. The one test
 * connects through the picker as ConnectTest does. It then uses, in order, the mini controller,
 * PlayingActivity, the notification from MediaNotificationService, the media-button and
 * phone-state broadcasts, the volume key, the media session's volume provider and doze mode. All
 * steps share one session, so each starts from the state the previous one left. The seek position
 * reached by forward, drag and rewind is what the folder row's progress later shows.
 */
package com.garvelin.cast.dcasu.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.media.VolumeProviderCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.connectsdk.service.capability.MediaControl.PlayStateStatus;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.playback.AppSettings;
import com.garvelin.cast.dcasu.ui.DCastApplication;
import com.garvelin.cast.dcasu.ui.DirectoryActivity;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.MediaNotificationService;
import com.garvelin.cast.util.connectsdkhelper.ui.PlayingActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Controlling what plays: the mini controller, the now-playing
 * screen (its seek bar dragged, forward and rewind by the seconds set), the media notification, the
 * media buttons, an answered call (a ringing one only when set so) and the volume keys reach the
 * device; the position reached shows in the folder list; doze while playing brings the battery
 * warning.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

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
     * Polls through PlayTest.waitFor, which also advances the looper, until the session reports
     * the given state; it fails if the state never comes.
     */
    private static void await(CastSessionManager session, PlayStateStatus state) throws Exception {
        PlayTest.waitFor(() -> session.getPlayStatus() == state);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** A finger put down on the seek bar, moved to that fraction of its track and lifted. */
    private static void drag(SeekBar seek, float fraction) {
        float y = seek.getHeight() / 2f;
        // x is the given fraction of the track between the paddings. For example, 0.45 on a 1000
        // px bar with 20 px paddings on each side gives 20 + 0.45 * 960 = 452.
        float x = seek.getPaddingLeft() + fraction * (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // Down lands at the start of the track and move and up carry the finger to x; the three
        // events are 50 ms apart in event time.
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seek.getPaddingLeft(), y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void screensNotificationMediaButtonsAndPhoneControlThePlayback() throws Exception {
        System.setProperty("connectsdk.devices", "DLNA:Living room");
        DCastApplication app = PlayTest.startOnLoopback();
        // Sets forward to 20 s, rewind to 25 s and pausing on an answered call, and commit writes
        // them at once. loadSettings then makes the app read them in this run.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_forward), "20")
                .putString(app.getString(R.string.pref_key_rewind), "25")
                .putBoolean(app.getString(R.string.pref_key_pause_on_answered_call), true).commit();
        AppSettings.loadSettings(app);
        CastSessionManager session = CastSessionManager.getInstance(app);
        // 12,500,000 bytes at the 125 bytes per ms that PlayTest's duration check uses gives
        // 100,000 ms, the seek bar maximum asserted below.
        DirectoryActivity activity = PlayTest.openDownloads("Mountain.Trip.2020.mp4", 12_500_000);

        activity.findViewById(R.id.cast_icon).performClick();
        ConnectTest.idle(1000);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The picker and its scan settings are the last two dialogs shown, with the settings on
        // top.
        Dialog picker = shown.get(shown.size() - 2);
        ConnectTest.scanForAllTypes(shown.get(shown.size() - 1));
        List<String> names = new ArrayList<>();
        ConnectTest.rows(picker.findViewById(R.id.connect_dialog_device_list), R.id.device_name, names)
                .get(names.indexOf("Living room")).performClick();
        PlayTest.waitFor(session::isConnected);
        // The row is found by the exact name "Mountain Trip", while the mini controller and other
        // screens show "Mountain Trip 2020"; both come from the file name Mountain.Trip.2020.mp4.
        PlayTest.row(activity, "Mountain Trip").performClick();
        await(session, PlayStateStatus.Playing);

        View mini = activity.findViewById(R.id.mini_controller);
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertEquals("Mountain Trip 2020", text(mini, R.id.mini_controller_title));
        mini.findViewById(R.id.mini_controller_toggle_play).performClick();
        await(session, PlayStateStatus.Paused);

        PlayingActivity playing = Robolectric.buildActivity(PlayingActivity.class).setup().get();
        ConnectTest.idle(500);
        assertEquals("Mountain Trip 2020", text(playing, R.id.playing_title));
        assertEquals("Paused", text(playing, R.id.playing_state));
        playing.findViewById(R.id.playing_play_pause).performClick();
        await(session, PlayStateStatus.Playing);
        playing.findViewById(R.id.playing_forward).performClick();
        ConnectTest.idle(2000);
        SeekBar seek = playing.findViewById(R.id.playing_seek);
        assertEquals(100_000, seek.getMax());
        // Forward from near the start jumps 20 s, so progress should land at 20,000 ms or more;
        // the bound of 25,000 leaves room for the time played during the waits.
        assertTrue("at " + seek.getProgress(), seek.getProgress() >= 20_000 && seek.getProgress() < 25_000);
        drag(seek, 0.45f);
        ConnectTest.idle(2000);
        // Dragging to 0.45 of the 100,000 ms track should put progress near 45,000 ms. Rewinding
        // 25 s from there brings it back to about 20,000, which the next check expects.
        assertTrue("at " + seek.getProgress(), seek.getProgress() >= 45_000 && seek.getProgress() < 50_000);
        playing.findViewById(R.id.playing_rewind).performClick();
        ConnectTest.idle(2000);
        assertTrue("at " + seek.getProgress(), seek.getProgress() >= 20_000 && seek.getProgress() < 25_000);

        // Robolectric only records that a service was asked to start, so the test builds
        // MediaNotificationService from that recorded intent and runs its start command itself.
        Intent service = shadowOf(app).getNextStartedService();
        ServiceController<MediaNotificationService> notifyingService =
                Robolectric.buildService(MediaNotificationService.class, service).create().startCommand(0, 1);
        MediaNotificationService notifying = notifyingService.get();
        ConnectTest.idle(1000);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shownNotification = shadowOf(notifications).getAllNotifications().get(0);
        // Inflates the notification's RemoteViews into real views, so the test can read the title
        // and click the play button.
        View remote = shownNotification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Mountain Trip 2020", text(remote, R.id.playingNotificationTitle));
        remote.findViewById(R.id.playingNotificationPlayButton).performClick();
        ConnectTest.idle(500);
        await(session, PlayStateStatus.Paused);

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        await(session, PlayStateStatus.Playing);

        // Ringing must leave playback alone because only pausing on an answered call was switched
        // on; going off-hook, checked next, is what pauses it.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        ConnectTest.idle(500);
        assertEquals(PlayStateStatus.Playing, session.getPlayStatus());
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        await(session, PlayStateStatus.Paused);

        // A single volume-up key press, after which the device's volume is expected to read 0.55,
        // within 0.001.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        ConnectTest.idle(500);
        AtomicReference<Float> volume = new AtomicReference<>();
        session.fetchVolume(new VolumeControl.VolumeListener() {
            @Override public void onSuccess(Float level) { volume.set(level); }
            @Override public void onError(ServiceCommandError error) { }
        });
        PlayTest.waitFor(() -> volume.get() != null);
        assertEquals(0.55f, volume.get(), 0.001f);

        // The system sets the media session's volume through its provider; its maximum is full volume.
        Field providerField = MediaNotificationService.class.getDeclaredField("volumeProvider");
        providerField.setAccessible(true);
        VolumeProviderCompat provider = (VolumeProviderCompat) providerField.get(notifying);
        provider.onSetVolumeTo(provider.getMaxVolume());
        ConnectTest.idle(500);
        volume.set(null);
        session.fetchVolume(new VolumeControl.VolumeListener() {
            @Override public void onSuccess(Float level) { volume.set(level); }
            @Override public void onError(ServiceCommandError error) { }
        });
        PlayTest.waitFor(() -> volume.get() != null);
        assertEquals(1.0f, volume.get(), 0.001f);

        // Puts the shadow power manager into idle mode and sends the broadcast that comes with
        // that change, as doze would.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        ConnectTest.idle(500);
        // A new folder screen built from the same intent; the wait gives it time to list the row
        // before the warning and the progress are checked.
        DirectoryActivity later = Robolectric.buildActivity(DirectoryActivity.class, activity.getIntent()).setup().get();
        PlayTest.waitFor(() -> PlayTest.row(later, "Mountain Trip") != null);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.after_idle_mode_message).isShown());
        View row = PlayTest.row(later, "Mountain Trip");
        assertEquals(View.VISIBLE, row.findViewById(R.id.directory_item_position_bar).getVisibility());
        // guidePercent is read as the share played: the last position of about 20,000 ms out of
        // 100,000 gives roughly 0.2.
        float played = ((ConstraintLayout.LayoutParams) row.findViewById(R.id.percent_guide).getLayoutParams()).guidePercent;
        assertTrue("played " + played, played >= 0.2f && played < 0.3f);

        // Once the notification service is gone, playing on shows no notification from it.
        notifyingService.destroy();
        playing.findViewById(R.id.playing_play_pause).performClick();
        await(session, PlayStateStatus.Playing);
        ConnectTest.idle(500);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Stopping should leave the session Idle, so the test ends with nothing playing.
        playing.findViewById(R.id.playing_stop).performClick();
        await(session, PlayStateStatus.Idle);
    }
}
