// Stands in for Crashlytics Answers, com.crashlytics.android.answers.Answers
// (not served): a plain stand-in that writes each event to the local log only; nothing is sent anywhere.
package com.crashlytics.android.answers;

import android.util.Log;

public final class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.toString());
    }

    public void logPurchase(PurchaseEvent event) {
        Log.i(TAG, event.toString());
    }
}
