// Stand-in for the Cast Companion Library's utils.LogUtils (CCL 2.x, not served by any registry):
// hands log lines on to android.util.Log.
package com.google.android.libraries.cast.companionlibrary.utils;

import android.util.Log;

public final class LogUtils {

    private LogUtils() {
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }
}
