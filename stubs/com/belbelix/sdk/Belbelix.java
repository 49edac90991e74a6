// Stands in for com.belbelix.sdk.Belbelix, the entry point of the Belbelix ad SDK (not served, not
// rebuilt): a plain stand-in with the members the project's code reads. No consent is ever given here.
package com.belbelix.sdk;

public final class Belbelix {
    private static final String SDK_VERSION = "0.0-standin";

    private Belbelix() {
    }

    /** The user's consent for personalised ads; this stand-in collects none. */
    public static boolean hasConsent() {
        return false;
    }

    public static String sdkVersion() {
        return SDK_VERSION;
    }
}
