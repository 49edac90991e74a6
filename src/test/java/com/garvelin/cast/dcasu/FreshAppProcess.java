package com.garvelin.cast.dcasu;

import java.lang.reflect.Field;
import java.security.Security;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Runs before Robolectric creates each test's application: every test starts the app as in a new
 * process, as Android would, with nothing left over from the test before it. The app keeps
 * process-wide singletons that it creates only once (the server registry, the cast session, the
 * ad start-up flags, the database helper, the device discovery, the movie database client and the
 * poster address base it read) and the security provider it inserts first
 * (SpongyCastle, which on a desktop JVM takes over the JDK's key stores), and its HTTP server
 * is remembered, and AsyncTask's serial queue. The test host has no outside network either: requests to outside hosts (the
 * movie database lookup started in onCreate) go to a closed loopback port instead of resolving
 * names.
 */
public class FreshAppProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
            System.setProperty(scheme + ".nonProxyHosts", "localhost|127.*|[::1]");
        }
        Security.removeProvider("SC");
        clear("com.garvelin.cast.dcasu.server.ServerRegistry", "instance", null);
        clear("com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager", "instance", null);
        clear("com.garvelin.cast.dcasu.database.AppDatabase", "dbHelper", null);
        clear("com.garvelin.ads.core.AdConfig", "started", false);
        clear("com.garvelin.ads.core.AdConfig", "initialized", false);
        clear("com.connectsdk.discovery.DiscoveryManager", "instance", null);
        clear("com.garvelin.cast.dcasu.playback.MovieDbHelper", "instance", null);
        clear("com.garvelin.cast.dcasu.playback.PosterLookup", "dbHelper", null);
        clear("com.garvelin.cast.dcasu.playback.PosterLookup", "imageBaseUrl", null);
        forgetHttpServer();
        freshSerialExecutor();
    }

    /**
     * AsyncTask's serial queue is process-wide: tasks a test before left queued (the server list's
     * five-second progress sleep, one per start) would hold up this app's tasks. A new process
     * starts with an empty queue.
     */
    private void freshSerialExecutor() {
        try {
            ClassLoader loader = getClass().getClassLoader();
            java.lang.reflect.Constructor<?> serial = Class.forName("android.os.AsyncTask$SerialExecutor", true, loader)
                    .getDeclaredConstructor();
            serial.setAccessible(true);
            Field executor = Class.forName("android.os.AsyncTask", true, loader).getDeclaredField("sDefaultExecutor");
            executor.setAccessible(true);
            executor.set(null, serial.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot reset AsyncTask's queue", e);
        }
    }

    /**
     * The HTTP server of the test before is stopped, freeing its port, and forgotten, so this
     * app's start is the one reported. Its serving thread, seeing the server stop, moves on to the
     * next port unless the port is already the last it tries, so it is set to that first.
     */
    private void forgetHttpServer() {
        try {
            Class<?> proxy = Class.forName("com.garvelin.android.utils.proxy.ProxyServer", false,
                    getClass().getClassLoader());
            Field server = proxy.getDeclaredField("server");
            server.setAccessible(true);
            Field currentPort = proxy.getDeclaredField("currentPort");
            currentPort.setAccessible(true);
            Object running = server.get(null);
            if (running != null) {
                int last = proxy.getField("basePort").getInt(null) + 50;
                currentPort.setInt(null, last);
                running.getClass().getMethod("stop").invoke(running);
                for (int tries = 0; currentPort.getInt(null) == last && tries < 200; tries++) {
                    Thread.sleep(10);
                }
            }
            server.set(null, null);
            currentPort.set(null, proxy.getField("basePort").get(null));
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException("Cannot reset the HTTP server", e);
        }
    }

    private void clear(String className, String fieldName, Object value) {
        try {
            Class<?> type = Class.forName(className, false, getClass().getClassLoader());
            Field field = type.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot reset " + className + "." + fieldName, e);
        }
    }
}
