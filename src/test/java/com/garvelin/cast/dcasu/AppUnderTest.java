package com.garvelin.cast.dcasu;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.garvelin.android.utils.proxy.ProxyServer;
import com.garvelin.cast.dcasu.playback.PlaybackManager;
import com.garvelin.cast.dcasu.ui.DCastApplication;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;

import java.lang.reflect.Field;
import java.security.Security;

import org.robolectric.RuntimeEnvironment;

/**
 * The app as Robolectric boots it from the manifest, kept off the host's network.
 */
public final class AppUnderTest {

    private AppUnderTest() {}

    /**
     * The test host has no outside network: the app's own requests to outside hosts (the movie
     * database lookup started in onCreate) go to a closed loopback port instead of resolving names.
     * Call from @BeforeClass, before the app starts.
     */
    public static void noOutsideNetwork() {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
            System.setProperty(scheme + ".nonProxyHosts", "localhost|127.*|[::1]");
        }
    }

    /**
     * Call from @AfterClass: takes back what the app changed in the shared test JVM. The app puts
     * SpongyCastle first among the security providers, which on a desktop JVM breaks TLS set-up
     * for the test classes that run after it; and the cast session it created would serve the
     * next test class's application.
     */
    public static void leave() throws Exception {
        Security.removeProvider("SC");
        Field session = CastSessionManager.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
        for (String scheme : new String[] {"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
            System.clearProperty(scheme + ".nonProxyHosts");
        }
    }

    /**
     * The app starts its HTTP server on a background thread in onCreate; waiting for it keeps that
     * start inside this test.
     */
    private static void awaitHttpServer() {
        try {
            Field server = ProxyServer.class.getDeclaredField("server");
            server.setAccessible(true);
            for (int i = 0; i < 200 && server.get(null) == null; i++) {
                Thread.sleep(50);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the start-up work posted to the main thread run (the server registry registers its
     * protocol managers). The DLNA search service would multicast on the host's network, so it
     * cannot be bound here.
     */
    public static DCastApplication start() {
        return start(null);
    }

    /**
     * As {@link #start()}, with upnp (when not null) as the binder the DLNA manager gets for its
     * UPnP service.
     */
    public static DCastApplication start(IBinder upnp) {
        DCastApplication app = (DCastApplication) RuntimeEnvironment.getApplication();
        ComponentName upnpService = new ComponentName(app, "org.fourthline.cling.android.AndroidUpnpServiceImpl");
        if (upnp == null) {
            shadowOf(app).declareComponentUnbindable(upnpService);
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(upnpService), upnpService, upnp);
        }
        shadowOf(Looper.getMainLooper()).idle();
        awaitHttpServer();
        try {
            // The playback manager, made once per JVM, keeps the cast session of the first app.
            Field session = PlaybackManager.class.getDeclaredField("castControl");
            session.setAccessible(true);
            session.set(null, CastSessionManager.getInstance(app));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return app;
    }

    /**
     * The app started again within one test, as in a new process: what Android keeps (the
     * database file, the preferences, the files) stays, the process-wide state goes as
     * FreshAppProcess clears it before each test, and the application's onCreate runs again.
     */
    public static DCastApplication restart() {
        new FreshAppProcess().onSetupApplicationState();
        RuntimeEnvironment.getApplication().onCreate();
        return start();
    }
}
