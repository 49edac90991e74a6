// Stands in for the obfuscated Answers name com.crashlytics.android.a.a_2 = com.crashlytics.android.answers.Answers
// (not served): a plain stand-in that writes each event to the local log only; nothing is sent anywhere.
package com.crashlytics.android.a;

import android.util.Log;

public final class a_2 {
    private static final String TAG = "Answers";
    private static final a_2 INSTANCE = new a_2();

    private a_2() {
    }

    /** Answers.getInstance(). */
    public static a_2 a() {
        return INSTANCE;
    }

    /** Answers.logCustom(CustomEvent). */
    public void a(k event) {
        Log.i(TAG, event.toString());
    }

    /** Answers.logPurchase(PurchaseEvent). */
    public void a(q event) {
        Log.i(TAG, event.toString());
    }
}
