/*
 * Keeps the device's Wi-Fi address and a scanned interface address in static fields and refreshes
 * them whenever the system broadcasts a network-state or connectivity change. The static
 * initializer reads the Wi-Fi address once, registers a receiver with the application and compiles
 * the IPv4 pattern. The receiver recomputes the Wi-Fi address synchronously, schedules
 * refreshIpAddress and then notifies the registered listeners. refreshIpAddress runs findAddress
 * on a single-thread scheduler and falls back to the Wi-Fi address when the scan finds nothing.
 * The class also offers URL encoding, WebView cookie lookup and a hotspot check.
 */
package com.garvelin.android.utils;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.CookieManager;

import io.reactivex.internal.schedulers.SingleScheduler;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkUtils {
    private static final String TAG = NetworkUtils.class.getName();
    /**
     * Last address chosen by refreshIpAddress, written on the scheduler thread; null until a
     * refresh finds an address or falls back to wifiAddress.
     */
    private static String ipAddress = null;
    /**
     * Dotted text of the current Wi-Fi connection's address, set by updateWifiAddress; null when
     * the address is zero or could not be converted.
     */
    private static String wifiAddress = null;
    /**
     * Copy-on-write so the receiver can iterate while listeners are added or removed; adding the
     * same listener twice keeps a single entry.
     */
    private static Set<NetworkChangeListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * True while a refresh task is running, so further refreshIpAddress calls are logged and
     * dropped instead of being scheduled.
     */
    private static volatile boolean refreshing = false;
    private static Pattern IPV4_PATTERN;

    public static interface NetworkChangeListener {
        void onNetworkChanged(Intent intent);
    }

    private NetworkUtils() {
    }

    public static String getWifiAddress() {
        return wifiAddress;
    }

    /**
     * Converts the int address from WifiInfo into dotted text. A zero address or a failed
     * conversion clears wifiAddress; any other failure is logged and reported and leaves the
     * previous value in place.
     */
    public static void updateWifiAddress(WifiManager wifiMgr) {
        try {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null) {
                int intIP = wifiInfo.getIpAddress();
                if (intIP == 0) {
                    // Treat disconnection if ipaddress 0 as if we could no get
                    // the wifi info.
                    Log.e(TAG, "Unable to get host address " + intIP);
                    AppLogger.log("Unable to get ip from " + intIP);
                    wifiAddress = null;
                    return;
                }
                // On a little-endian device the first octet sits in the low byte, so the bytes are
                // reversed: 0x0501A8C0 becomes 0xC0A80105, whose bytes C0 A8 01 05 read as
                // 192.168.1.5.
                if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
                    intIP = Integer.reverseBytes(intIP);

                byte[] byteIP = BigInteger.valueOf(intIP).toByteArray();
                if (byteIP != null && byteIP.length > 0) {
                    try {
                        wifiAddress = InetAddress.getByAddress(byteIP).getHostAddress();
                    } catch (UnknownHostException ex) {
                        Log.e(TAG, "Unable to get host address " + intIP);
                        AppLogger.log("Unable to get ip from " + intIP);
                        AppLogger.reportException(new Exception("Unable to get ip from " + intIP, ex));
                        wifiAddress = null;
                    }
                }
            }
        } catch (Throwable ex) {
            Log.w(TAG, ex);
            AppLogger.reportException(ex);
        }
    }

    /**
     * The whole string must match, so an address with extra text around it fails; the pattern is
     * only set once the static initializer has finished.
     */
    public static boolean isIpv4Address(String ipAddress) {
        Matcher matcher = IPV4_PATTERN.matcher(ipAddress);
        return matcher.matches();
    }

    static {
        // A failure in this block is logged and reported and leaves the receiver unregistered, but
        // the IPv4 pattern after the catch is still compiled.
        try {
            final Application app = AppLogger.getApp().getApplication();

            final WifiManager wifiMgr = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            updateWifiAddress(wifiMgr);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            BroadcastReceiver mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Both actions take the same path: the Wi-Fi address is updated here on the
                    // receiving thread, while the interface address is only scheduled for refresh.
                    if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                        Log.i(TAG, "Network state changed " + intent);
                        updateWifiAddress(wifiMgr);
                        NetworkUtils.refreshIpAddress();
                    } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        Log.i(TAG, "Network state changed " + intent);
                        updateWifiAddress(wifiMgr);
                        NetworkUtils.refreshIpAddress();
                    }
                    // Listeners run right after the refresh is scheduled, so ipAddress may still
                    // hold the old value when they are called.
                    for (NetworkChangeListener listener : listeners) {
                        listener.onNetworkChanged(intent);
                    }
                }
            };
            app.registerReceiver(mReceiver, intentFilter);
        } catch (Throwable t) {
            Log.w(TAG, "Unable to register wifi broadcast receiver", t);
            AppLogger.reportException(t);
        }
        // Each of the four dot-separated groups accepts 0 to 255, with optional leading zeros such
        // as 007.
        String ipv4Pattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
        IPV4_PATTERN = Pattern.compile(ipv4Pattern);
    }

    /**
     * When no address is known, this schedules a refresh and returns null at once, because the
     * refresh runs asynchronously; a later call can pick up the new value.
     */
    public static String getIpAddress(final boolean useIPv4) {
        if (ipAddress == null) {
            refreshIpAddress();
            AppLogger.reportException(new Exception("Unable to return ipaddress because it is null"));
        }
        return ipAddress;
    }

    /**
     * Walks every non-loopback address of every interface. In IPv4 mode it returns the first IPv4
     * address on a non-point-to-point interface whose name contains wlan, such as wlan0. Any other
     * IPv4 address becomes the fallback, and the last one seen wins. In IPv6 mode it returns the
     * first IPv6 address on a non-point-to-point interface and keeps point-to-point ones as the
     * fallback. If nothing matches, or enumeration throws, it returns the fallback or the empty
     * string.
     */
    @NonNull
    private static String findAddress(boolean useIPv4) {
        String returnAddress = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        AppLogger.log("Got address " + sAddr + " is ipv4? " + isIPv4);
                        if (useIPv4) {
                            if (isIPv4) {
                                String vpnInterfaceName = intf.getName();
                                AppLogger.log("Got interface " + vpnInterfaceName + " with address " + sAddr);
                                if (!intf.isPointToPoint() &&
                                        vpnInterfaceName != null &&
                                        vpnInterfaceName.trim().toLowerCase().contains("wlan")) {
                                    //We want wlan0
                                    AppLogger.log("Returning " + sAddr);
                                    return sAddr;
                                } else {
                                    AppLogger.log("Setting fail safe " + sAddr);
                                    returnAddress = sAddr;
                                }
                            }
                        } else {
                            if (!isIPv4) {
                                // FE80::1%WLAN0 becomes FE80::1; the suffix is upper case here
                                // because the whole address was upper-cased above.
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                if (delim >= 0) {
                                    sAddr = sAddr.substring(0, delim);
                                }
                                AppLogger.log("Returning ipv6 shorten " + sAddr);
                                if (intf.isPointToPoint()) {
                                    AppLogger.log("Setting fail safe ipv6 " + sAddr);
                                    returnAddress = sAddr;
                                } else {
                                    AppLogger.log("Returning ipv6 " + sAddr);
                                    return sAddr;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "Error getting address", ex);
            AppLogger.reportException(ex);
        } // for now eat exceptions
        if (returnAddress == null) {
            AppLogger.reportException(new Exception("Fail safe was null"));
        }
        return returnAddress;
    }

    public static String encodeUrl(final String url) {
        if (url == null) {
            return null;
        }
        String encodedFinalString = url;
        URL parsedUrl = null;
        try {
            parsedUrl = new URL(url);
            final URI uri = new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(), parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(), parsedUrl.getRef());
            parsedUrl = uri.toURL();
            encodedFinalString = parsedUrl.toString();
        } catch (URISyntaxException | MalformedURLException e) {
            Log.w(TAG, "Error encoding url " + url, e);
            AppLogger.reportException(new Exception("Failed to encode url " + parsedUrl, e));
        }
        return encodedFinalString;
    }

    /**
     * Returns the WebView cookie string for the url, or null when there are no cookies or the
     * cookie manager throws.
     */
    public static String getCookies(String url) {
        String cookies = null;
        try {
            CookieManager cm = CookieManager.getInstance();
            cookies = cm.getCookie(url);
        } catch (Throwable t) {
            Log.w(TAG, "Error getting cookies", t);
            AppLogger.reportException(t);
        }

        return cookies;
    }

    /**
     * Calls isWifiApEnabled by reflection. Any failure, including a missing method or a null
     * result that fails to unbox, yields false.
     */
    public static boolean isHotspotEnabled(Context context) {
        boolean isAPenabled = false;
        try {
            WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final Method method = mWifiManager.getClass().getMethod("isWifiApEnabled");
            Boolean enabled = (Boolean) method.invoke(mWifiManager);
            Log.i(TAG, "Acting as hotspot " + enabled);
            isAPenabled = enabled;
            return isAPenabled;
        } catch (Throwable e) {
            Log.w(TAG, "Error checking whether it is a hotspot", e);
            AppLogger.reportException(e);
        }
        return isAPenabled;
    }

    /**
     * Runs refresh tasks one at a time on a single thread, so two interface scans never overlap.
     */
    private final static SingleScheduler refreshExecutor = new SingleScheduler();

    public static void refreshIpAddress() {
        if (!refreshing) {
            refreshExecutor.scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    // The flag is set when the task starts running, not when it is scheduled.
                    refreshing = true;
                    Log.i(TAG, "Going to refresh ip");
                    try {
                        String ip = findAddress(true);
                        String oldIP = ipAddress;
                        Log.i(TAG, "IPs changing from " + oldIP + " to " + ip);
                        // An empty scan result means nothing was found. It is stored as null so
                        // that the Wi-Fi address can stand in below.
                        ipAddress = ip.isEmpty() ? null : ip;
                        Log.i(TAG, "Got ips " + ipAddress + " and " + wifiAddress);
                        if (ipAddress == null && wifiAddress != null) {
                            ipAddress = wifiAddress;
                        } else if (ipAddress != null){
                            // Tracks whether the interface scan and the Wi-Fi lookup produced the
                            // same address.
                            AppLogger.trackEvent("ipaddress match ", "" + ipAddress.equals(wifiAddress), null);
                        }
                        // Passes the raw scan result, which may be empty, to the proxy bypass list
                        // unless it is the very same string object as the previous value.
                        if (oldIP != ip || ip != null && !ip.equals(oldIP)) {
                            com.garvelin.android.utils.proxy.ProxyBypassHosts.addProxyBypassHost(ip);
                        }
                    } finally {
                        Log.i(TAG, "Done refreshing ip");
                        // Cleared in finally so that a scan that throws does not block later
                        // refreshes.
                        refreshing = false;
                    }
                }
            });
        } else {
            Log.i(TAG, "Already refreshing ip, ignoring");
        }
    }

    public static void addListener(NetworkChangeListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(NetworkChangeListener listener) {
        listeners.remove(listener);
    }
}
