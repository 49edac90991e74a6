// Stands in for io.fabric.sdk.android.Fabric (not served): a plain stand-in that only records, in this
// process, that the app started it; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public final class Fabric {
    private static final String TAG = "Fabric";
    private static volatile boolean initialized;

    private Fabric() {
    }

    /** Fabric.with(context, kits). */
    public static void with(Context context, Crashlytics... kits) {
        initialized = true;
        Log.i(TAG, "Started locally with " + kits.length + " kit(s); nothing is reported remotely");
    }

    /** Fabric.isInitialized(). */
    public static boolean isInitialized() {
        return initialized;
    }
}
