/*
 * Static playback helpers on a class that cannot be instantiated: a shared cached thread pool, a
 * battery warning dialog driven by a stored doze flag, and a builder for Glide thumbnail requests.
 * The thumbnail requests carry a user agent and any cookie stored for the thumbnail URL.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.proxy.ProxyServer;
import com.garvelin.cast.util.connectsdkhelper.ui.BatteryWarningDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlaybackUtils {
    private static final String LOG_TAG = PlaybackUtils.class.getSimpleName();

    private PlaybackUtils() {}

    /**
     * Cached pool: it creates threads on demand and reuses idle ones.
     */
    public static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Displays an alert if doze was used while playing. Queries for "pref_doze_while_playing" and clears it when the
     * dialog is dismissed.
     */
    public static void showDozeWarning(final Activity activity) {
        boolean showDozeWarning = false;
        SharedPreferences prefs = CastPreferences.getPrefs(activity);
        if (prefs.getBoolean("pref_doze_while_playing", false)) {
            showDozeWarning = true;

            AppLogger.trackEvent("idle_mode_warning", "dialog_show_attempt", null);
            // The counter grows on each call while the flag is set, and the flag is only removed
            // when the dialog is dismissed, so the count reflects display attempts rather than
            // dismissals.
            int timesSeenBattery = prefs.getInt("pref_count_doze_while_playing", 0);
            timesSeenBattery++;
            CastPreferences.setIntPref(activity,"pref_count_doze_while_playing", timesSeenBattery);
        }

        if (showDozeWarning) {
            BatteryWarningDialog.show(activity, true, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    CastPreferences.removePref(activity, "pref_doze_while_playing");
                }
            });
        }
    }


    @NonNull
    public static GlideUrl createThumbnailUrl(String thumb, final boolean shouldUseDefaultUserAgent) {
        // thumb must be non-null, since startsWith is called on it. A local-proxy URL gets the
        // fixed agent only when shouldUseDefaultUserAgent is true. Every other case sends the app
        // device id as the agent, if one exists.
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        // requests to the local proxy can be marked with a dedicated user agent
        if ((thumb.startsWith(ProxyServer.getLanUrl()) || thumb.startsWith(ProxyServer.getLoopbackUrl())) && shouldUseDefaultUserAgent) {
            builder.addHeader("User-Agent", "ibthumbnailrequest");
        } else {
            String userAgent = AppLogger.getApp().getAppDeviceId();
            if (userAgent != null) {
                builder.addHeader("User-Agent", userAgent);
            }
        }
        // The cookie lookup is keyed by the exact thumbnail URL; a null or empty result adds no
        // Cookie header.
        String cookie = AppLogger.getApp().getResourceString(thumb);
        if (!TextUtils.isEmpty(cookie)) {
            builder.addHeader("Cookie", cookie);
        }
        return new GlideUrl(thumb, builder.build());
    }
}
