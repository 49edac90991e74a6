// Stand-in for Google Analytics com.google.android.gms.analytics.Tracker: takes hits and sends
// nothing (no analytics service here).
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> params) {
    }
}
