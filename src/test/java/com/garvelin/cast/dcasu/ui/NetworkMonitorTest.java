/*
 * Checks that NetworkUtils notices network loss and return, and that ProxyServer.getLanUrl hands
 * devices this machine's address. A listener records the connectivity state at each callback,
 * while the network helper switches the shadowed active network off and then on and broadcasts
 * CONNECTIVITY_ACTION each time. The host of getLanUrl is then compared with this machine's
 * non-loopback IPv4 addresses.
 */
package com.garvelin.cast.dcasu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.garvelin.android.utils.NetworkUtils;
import com.garvelin.android.utils.proxy.ProxyServer;
import com.garvelin.cast.dcasu.AppUnderTest;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Network monitor: losing and regaining the network is noticed, and the address the app
 * gives devices is the one of this machine's network interface. Its own sandbox, so the app's
 * classes load afresh, as in a new process, and the monitor registers with this application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garvelin.android.utils.NetworkUtils")
public class NetworkMonitorTest {

    @Before
    public void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
    }

    @After
    public void leave() throws Exception {
        AppUnderTest.leave();
    }

    /**
     * A disconnected network is shown as no active network at all (null). Running the main looper
     * afterwards delivers the broadcast to the app's receiver before the helper returns.
     */
    private static void network(DCastApplication app, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lossAndReturnAreNoticedAndTheAddressIsTheInterfaces() throws Exception {
        DCastApplication app = AppUnderTest.start();
        final List<Boolean> heard = new ArrayList<>();
        NetworkUtils.addListener(new NetworkUtils.NetworkChangeListener() {
            @Override
            public void onNetworkChanged(Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                // The state is read from ConnectivityManager when the callback runs, so each entry
                // records what the shadow held at that broadcast.
                heard.add(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
            }
        });
        network(app, false);
        network(app, true);
        // Exactly two entries are expected, one per broadcast: the first disconnected and the
        // second connected.
        assertEquals(2, heard.size());
        assertFalse(heard.get(0));
        assertTrue(heard.get(1));

        List<String> interfaces = new ArrayList<>();
        // Only non-loopback IPv4 addresses are collected, as these are the kinds of address
        // compared with the app's LAN host.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    interfaces.add(address.getHostAddress());
                }
            }
        }
        if (interfaces.isEmpty()) {
            interfaces.add(""); // a machine with loopback only: the app has no address to give
        }
        String host = null;
        // The test polls up to 50 times at 100 ms each, because the LAN address may not be set
        // yet. The starting null host is never in the list, so the first check always runs.
        for (int tries = 0; tries < 50 && !interfaces.contains(host); tries++) {
            Thread.sleep(100);
            host = new URL(ProxyServer.getLanUrl()).getHost();
        }
        assertTrue(host + " not in " + interfaces, interfaces.contains(host));
    }
}
