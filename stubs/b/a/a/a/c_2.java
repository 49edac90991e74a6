// Stands in for the obfuscated Fabric name b.a.a.a.c_2 = io.fabric.sdk.android.Fabric (not served): a plain
// stand-in that only records, in this process, that the app started it; nothing is sent anywhere.
package b.a.a.a;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public final class c_2 {
    private static final String TAG = "Fabric";
    private static volatile boolean initialized;

    private c_2() {
    }

    /** Fabric.with(context, kits). */
    public static void a(Context context, Crashlytics... kits) {
        initialized = true;
        Log.i(TAG, "Started locally with " + kits.length + " kit(s); nothing is reported remotely");
    }

    /** Fabric.isInitialized(). */
    public static boolean j() {
        return initialized;
    }
}
