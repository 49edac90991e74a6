/*
 * Plays media from a local HTTP server on the cast session under Robolectric, with TestCastApp as
 * the application. setUp starts the server on a free port, names two devices through the
 * connectsdk.devices property and enables their types before obtaining the session, builds the
 * now-playing screen and registers recorder as a listener. recorder adds each event it hears to
 * the heard list. waitFor polls a condition with real sleeps and looper advances until it holds or
 * ten seconds pass. Both tests connect through the device picker first and then play a URL from
 * the local server; tearDown undoes setUp in reverse.
 */
package com.garvelin.cast.util.connectsdkhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.DeviceType;
import com.garvelin.cast.util.connectsdkhelper.control.MediaEventListener;
import com.garvelin.cast.util.connectsdkhelper.ui.PlayingActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The device picker lists the stand-in devices named by connectsdk.devices;
 * picking one connects it, and a URL served on 127.0.0.1 plays on it, with play state and position
 * reaching the session's listeners and the now-playing screen; a missing URL reaches the error path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCastApp.class)
public class CastSessionTest {
    /**
     * Sent as 200 chunks of 10,000 bytes; the division is exact, so bytesServed ends at exactly
     * this value once the whole body is written, which the play test waits for.
     */
    private static final int MEDIA_BYTES = 2_000_000;

    private HttpServer server;
    /**
     * Atomic because the server's handler thread adds to it while the test thread reads it.
     */
    private final AtomicLong bytesServed = new AtomicLong();
    /**
     * Holds connect and error strings, PlayStateStatus values and Long positions, and the tests
     * search it by type or value; the listener can add to it from threads other than the test's.
     */
    private final List<Object> heard = Collections.synchronizedList(new ArrayList<>());
    private CastSessionManager session;
    private ActivityController<PlayingActivity> screen;

    private final MediaEventListener recorder = new MediaEventListener() {
        @Override public void onMediaInfoChanged(MediaInfo mediaInfo) { }
        @Override public void onMediaEvent(MediaInfo info, long position, long duration, int errorId, Object errorMessage, int count) {
            // Keeps only the error id, as "error N"; the missing-URL test waits for "error 404".
            heard.add("error " + errorId);
        }
        @Override public void onDeviceConnected(ConnectableDevice device) { }
        @Override public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType type) { }
        @Override public void onDeviceConnectAttempt(ConnectableDevice device, CastSessionManager.PlaybackPayload payload) {
            heard.add("connected " + device.getFriendlyName());
        }
        @Override public void onPlayStateChanged(MediaControl.PlayStateStatus state) { heard.add(state); }
        @Override public void onPositionChanged(Long position) { heard.add(position); }
        @Override public void onSessionEnded() { }
        @Override public void onSessionStopped() { }
        @Override public void onPlaybackFinished() { }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which the tests read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/video.mp4", exchange -> {
            byte[] chunk = new byte[10_000];
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            // The declared length is MEDIA_BYTES, so the loop below must write exactly that many
            // bytes.
            exchange.sendResponseHeaders(200, MEDIA_BYTES);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < MEDIA_BYTES / chunk.length; i++) {
                    out.write(chunk);
                    bytesServed.addAndGet(chunk.length);
                }
            }
        });
        server.start();
        // Each entry is a type and a device name joined by a colon, with entries separated by
        // commas; the picker is expected to list exactly these two names.
        System.setProperty("connectsdk.devices", "DLNA:Living room TV,Roku:Den Roku");
        DeviceType.DLNA.setEnabled(true);
        DeviceType.Roku.setEnabled(true);
        session = CastSessionManager.getInstance((TestCastApp) RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(PlayingActivity.class).setup();
        session.addConsumer(recorder);
        idle();
    }

    @After
    public void tearDown() {
        // The listener is removed first, so events caused by the disconnect are not recorded;
        // disconnect runs only if a connection was made.
        session.removeConsumer(recorder);
        if (session.isConnected()) {
            session.disconnect();
        }
        screen.pause().stop().destroy();
        server.stop(0);
        System.clearProperty("connectsdk.devices");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails after ten seconds, reporting the heard events and the bytes served so far.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            assertTrue("timed out, heard " + heard + ", served " + bytesServed, System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Each pass advances the main looper's clock by 100 ms, so posted callbacks and timers
            // run while the test waits.
            idle();
        }
    }

    /** Opens the device picker, checks it lists the named devices and taps the DLNA one. */
    private void connectThroughPicker() throws Exception {
        session.showDevicePicker(screen.get(), true, null);
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView list = picker.findViewById(R.id.connect_dialog_device_list);
        // Lays the picker's list out at 480 by 800 so its device rows exist to be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<>();
        View livingRoom = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.device_name);
            if (name != null) {
                names.add(name.getText().toString());
                if (name.getText().toString().equals("Living room TV")) {
                    livingRoom = list.getChildAt(i);
                }
            }
        }
        // Sorted so the check does not depend on the order in which the picker lists the devices.
        Collections.sort(names);
        assertEquals(List.of("Den Roku", "Living room TV"), names);
        livingRoom.performClick();
        // Connecting finishes asynchronously, so the test waits for isConnected before checking
        // that the listener heard the connection.
        waitFor(session::isConnected);
        assertTrue(heard.contains("connected Living room TV"));
    }

    @Test
    public void pickedDevicePlaysLocalUrlAndListenersHearStateAndPosition() throws Exception {
        connectThroughPicker();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/video.mp4";
        session.playMedia(new MediaInfo(url, "video/mp4", "Test clip", "part 1", null), 0, 60_000, 0);
        // Waits until the receiver has fetched the whole file and play state has reached Playing.
        waitFor(() -> bytesServed.get() == MEDIA_BYTES && heard.contains(MediaControl.PlayStateStatus.Playing));

        // Advances the main looper's clock by three seconds, asks for a fresh position, then waits
        // for a reported position of at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        session.refreshPosition();
        waitFor(() -> heard.stream().anyMatch(o -> o instanceof Long && (Long) o >= 2000));
        // The now-playing screen joins the title and subtitle with a space.
        assertEquals("Test clip part 1", ((TextView) screen.get().findViewById(R.id.playing_title)).getText().toString());
        assertEquals("Playing", ((TextView) screen.get().findViewById(R.id.playing_state)).getText().toString());
    }

    @Test
    public void missingUrlReachesTheErrorPath() throws Exception {
        connectThroughPicker();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp4";
        session.playMedia(new MediaInfo(url, "video/mp4", "Missing", null, null), 0, 60_000, 0);
        waitFor(() -> heard.contains("error 404"));
        // The server has a context only for /video.mp4, so the HTTP server answers this path with
        // 404 and the handler that counts bytes never runs.
        assertEquals(0, bytesServed.get());
    }
}
