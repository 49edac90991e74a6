// Stand-in for the MoPub SDK's com.mopub.mobileads.MoPubConversionTracker (served 5.8.0 needs the
// unserved volley library): there is no ad service to report an app open to, so nothing is sent.
package com.mopub.mobileads;

import android.content.Context;

public class MoPubConversionTracker {

    public MoPubConversionTracker(Context context) {
    }

    public void reportAppOpen(boolean sessionTracker) {
    }
}
