// Stand-in for ConnectSDK's com.connectsdk.core.Util (delivering callbacks on the main thread).
package com.connectsdk.core;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

public final class Util {
    private Util() {
    }

    /** Posts to the main looper, also when called on the main thread (the runnable runs later). */
    public static void runOnUI(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static <T> void postSuccess(final ResponseListener<T> listener, final T object) {
        if (listener == null) {
            return;
        }
        runOnUI(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(object);
            }
        });
    }

    public static void postError(final ResponseListener<?> listener, final ServiceCommandError error) {
        if (listener == null) {
            return;
        }
        runOnUI(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }
}
