/*
 * Runs an embedded Jetty HTTP server on a background daemon thread and builds URLs that point at
 * it. start stores the caller's servlet and filter maps in static fields, and createServer reads
 * them on the new thread to map every entry under one root context. Any failure to start or keep
 * running moves currentPort up by one and calls start again, stopping after 50 ports above
 * basePort. getCurrentPort gives basePort until a server has actually started, so URLs built
 * earlier use the first port tried. acquireRequest and releaseRequest keep a shared count of
 * requests that are in progress.
 */
package com.garvelin.android.utils.proxy;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.R;
import com.garvelin.android.utils.NetworkUtils;
import com.garvelin.android.utils.UiUtils;

import java.util.EnumSet;
import java.util.EventListener;
import java.util.Map;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class ProxyServer {
    private static final String logTag = ProxyServer.class.getName();
    /**
     * First port tried. setBasePort also resets currentPort, so the next start begins from this
     * value.
     */
    public static int basePort = 31643;
    /**
     * Port of the latest start attempt, advanced by one after each failed attempt. getCurrentPort
     * reads it only once server is set.
     */
    private static int currentPort = basePort;
    /**
     * Assigned only after createServer returns a started server, so a non-null value means some
     * attempt bound its port.
     */
    private static Server server = null;
    private static int activeRequests = 0;

    /**
     * Map: <context path, servlet handler>
     */
    private static Map<String, ServletHolder> servlets;

    /**
     * Map: <filter path, filter handler>
     */
    private static Map<String, FilterHolder> filters;

    public static void setBasePort(int mediaProxyStart) {
        basePort = mediaProxyStart;
        currentPort = basePort;
    }

    public static String getServerUrl() {
        int count = 0;
        String ip = null;
        // Polls at most 50 times and pauses 50 ms after each empty result, so it gives up after
        // roughly 2.5 seconds.
        while (TextUtils.isEmpty(ip) && count++ < 50) {
            ip = NetworkUtils.getIpAddress(true);
            if (TextUtils.isEmpty(ip)) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.w(logTag, e);
                    AppLogger.reportException(e);
                }
            } else {
                break;
            }
        }
        if (TextUtils.isEmpty(ip)) {
            // The toast is posted to the UI thread because this method may be called from any
            // thread.
            UiUtils.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppLogger.getApp().getApplication(),
                            R.string.generic_error_contact_support,
                            Toast.LENGTH_LONG).show();
                }
            });
            // Reports the failure only when a Wi-Fi address is known even though the server
            // address came back empty.
            if (!TextUtils.isEmpty(NetworkUtils.getWifiAddress())) {
                AppLogger.reportException(new Exception(
                        "Server ip is null and wifi ip is " + NetworkUtils.getWifiAddress()));
            }
            return null;
        }
        return "http://" + ip + ":" + getCurrentPort();
    }

    public static int getCurrentPort() {
        // Before any server has started, basePort is returned even if a later port is the one that
        // ends up bound.
        if (server != null) {
            return currentPort;
        } else {
            AppLogger.log("Returning media proxy start port because instance isn't ready " + basePort);
            return basePort;
        }
    }

    /**
     * Stores the maps before starting the thread because createServer reads them from the static
     * fields. Returns at once without waiting for the server.
     */
    public static void start(Map<String, ServletHolder> servlets, Map<String, FilterHolder> filters) {
        ProxyServer.servlets = servlets;
        ProxyServer.filters = filters;
        Thread t;
        t = new Thread() {
            @Override
            public void run() {

                try {
                    Server localServer = createServer(currentPort);
                    server = localServer;
                    // join blocks this thread until the server stops. Every path out of this try,
                    // a normal stop included, ends in the catch and moves on to the next port.
                    localServer.join();
                    while (localServer.isRunning()) {
                        synchronized (localServer) {
                            try {
                                localServer.wait();
                            } catch (InterruptedException e) {
                                AppLogger.reportException(e);
                                throw e;
                            }
                        }
                    }
                    if (!localServer.isRunning()) {
                        //Let's try next port
                        throw new Exception("Server is not running on " + currentPort);
                    }
                } catch (Throwable e) {
                    //Try other ports
                    Log.w(logTag, "Failed to open server on port " + currentPort);
                    // With basePort 31643, attempts cover ports 31643 to 31692, fifty in all. Each
                    // attempt runs on a fresh thread started by the recursive call.
                    currentPort++;
                    if (currentPort < basePort + 50) {
                        ProxyServer.start(servlets, filters);
                    } else {
                        AppLogger.reportException(new Exception("Unable to start server after " + currentPort,
                                e));
                    }
                }
            }
        };

        // Daemon, so the server thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    private static Server createServer(int port) throws Exception {
        Server server = new Server(port);
        server.setSendServerVersion(false);
        // A single root context with session support. Each map key is used as the path spec for
        // its servlet or filter.
        ServletContextHandler servletContext = new ServletContextHandler(
                ServletContextHandler.SESSIONS);
        servletContext.setContextPath("/");
        servletContext.addEventListener(new ContextListener());

        server.setHandler(servletContext);

        for (String path : servlets.keySet()) {
            servletContext.addServlet(servlets.get(path), path);
        }

        for (String path : filters.keySet()) {
            // Filters run only on direct requests, not on forwarded or included dispatches such as
            // ProxyServlet's subtitle forward.
            servletContext.addFilter(filters.get(path), path,
                    EnumSet.of(DispatcherType.REQUEST));
        }

        try {
            server.start();
        } catch (Exception e) {
            try {
                // Stops the partly started server so it releases the port before the error is
                // rethrown and the next port is tried.
                server.stop();
            } catch (Exception stopError) {
                Log.w(logTag, stopError);
            }
            throw e;
        }
        return server;
    }


    /**
     * Declares no callbacks, so registering it adds no behavior to the context.
     */
    private static class ContextListener implements EventListener {
    }

    public static String getLoopbackUrl() {
        return "http://127.0.0.1:" + getCurrentPort();
    }

    public static String getLanUrl() {
        // Asks for the address once, with none of getServerUrl's waiting or error handling.
        return "http://" + NetworkUtils.getIpAddress(true) + ":" + getCurrentPort();
    }

    public static void releaseRequest() {
        activeRequests--;
    }

    /**
     * ProxyServlet.service calls this at the start of each request and pairs it with
     * releaseRequest in a finally block.
     */
    public static void acquireRequest() {
        activeRequests++;
    }
}
