package com.garvelin.cast.dcasu.stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.RendererService;
import com.connectsdk.service.capability.MediaPlayer;
import com.garvelin.android.utils.NetworkUtils;
import com.garvelin.android.utils.proxy.ProxyServer;
import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.playback.PlaybackManager;
import com.garvelin.cast.dcasu.ui.DCastApplication;
import com.garvelin.cast.dcasu.ui.ServerListActivity;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.DeviceType;
import com.garvelin.cast.util.connectsdkhelper.ui.AudioRouteDialog;

import java.lang.reflect.Field;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.jetty.server.Server;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app as Android starts it (the manifest's application, then its launcher activity) with a
 * stand-in device of one kind connected through the device picker. The device reaches the app's
 * HTTP server at its LAN address, which is the one address added to the hosts reached directly.
 */
final class Casting {
    final DCastApplication app;
    final ActivityController<ServerListActivity> screen;
    final CastSessionManager session;
    private final String deviceName;

    static void beforeClass() {
        AppUnderTest.noOutsideNetwork();
        // SpongyCastle's PKCS12 store can't read the JDK's password-less cacerts (OkHttp loads it).
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    /**
     * Discovery is kept for the process: the next test class's application gets none of these
     * devices. The app's HTTP server is stopped so that its port is free again (the app would
     * restart a stopped server on the next port, unless it is already at the last one it tries).
     */
    static void afterClass() throws Exception {
        staticField(DiscoveryManager.class, "instance").set(null, null);
        Server server = (Server) staticField(ProxyServer.class, "server").get(null);
        if (server != null) {
            staticField(ProxyServer.class, "currentPort").set(null, ProxyServer.basePort + 50);
            server.stop();
            Thread.sleep(500);
        }
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("connectsdk.devices");
        AppUnderTest.leave();
    }

    /** Devices found by an earlier test class stay known to discovery, so each one here gets a new name. */
    private static int made;

    Casting(DeviceType kind, String deviceName) throws Exception {
        this.deviceName = deviceName + " " + ++made;
        System.setProperty("connectsdk.devices", kind.name() + ":" + this.deviceName);
        kind.setEnabled(true);
        app = AppUnderTest.start();
        screen = Robolectric.buildActivity(ServerListActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        session = CastSessionManager.getInstance(app);
        // One JVM runs every test class, each with an application of its own: classes that kept
        // the session of an earlier one (a real process has one application) get this one.
        for (Class<?> holder : new Class<?>[] {PlaybackManager.class, AudioRouteDialog.class}) {
            for (Field field : holder.getDeclaredFields()) {
                if (field.getType() == CastSessionManager.class) {
                    field.setAccessible(true);
                    field.set(null, session);
                }
            }
        }
        Field server = staticField(ProxyServer.class, "server");
        waitFor(() -> server.get(null) != null && NetworkUtils.getIpAddress(true) != null && !NetworkUtils.getIpAddress(true).isEmpty());
        System.setProperty("http.nonProxyHosts", System.getProperty("http.nonProxyHosts") + "|" + NetworkUtils.getIpAddress(true));
        session.showDevicePicker(screen.get(), true, null);
        idle();
        RecyclerView list = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            list = list != null ? list : dialog.findViewById(R.id.connect_dialog_device_list);
        }
        View row = null;
        for (int tries = 0; row == null && tries < 100; tries++) {
            idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.device_name);
                if (name != null && this.deviceName.contentEquals(name.getText())) {
                    row = list.getChildAt(i);
                }
            }
        }
        row.performClick();
        waitFor(session::isConnected);
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The connected stand-in device. */
    RendererService device() {
        for (ConnectableDevice device : DiscoveryManager.getInstance().getAllDevices().values()) {
            if (deviceName.equals(device.getFriendlyName())) {
                return (RendererService) device.getCapability(MediaPlayer.class);
            }
        }
        throw new AssertionError("no device " + deviceName);
    }

    /** The URL the device was given and what it has read, once it has read the URL it was given. */
    Map<String, byte[]> received(Callable<Boolean> until) throws Exception {
        waitFor(() -> device().getReceived().size() > 0 && until.call());
        return device().getReceived();
    }

    /** Hands the intent to the running activity, as Android does for a singleTop activity on top. */
    void deliver(Intent intent) {
        screen.newIntent(intent);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.call()) {
            assertTrue("timed out; the device read " + device().getReceived().keySet(), System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }
}
