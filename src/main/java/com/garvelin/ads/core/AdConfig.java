package com.garvelin.ads.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's ad switches and the start-up of the ad SDK. The first initialize call asks its
 * listener to start analytics and the SDK (initAdsSdk); listeners that come later are told
 * onSdkReady once the SDK has finished (at once when it already has).
 */
public class AdConfig {

    private static final String PREFS = "ads.config";

    /** Ads are shown at all (lists read this before adding ad rows). */
    public static boolean adsEnabled = true;

    /** Native ad rows inside directory listings. */
    public static boolean nativeAdsEnabled = true;

    /** Set once initialization has been requested. */
    public static boolean started = false;

    /** Set once the ad SDK reports that it finished initializing. */
    public static boolean initialized = false;

    private static final List<AdInitListener> waiting = new ArrayList<>();

    private AdConfig() {}

    /**
     * @param askConsent whether the user's saved consent is passed on; when false no GDPR
     *                   decision is passed (gdprApplies stays unknown)
     * @param flags      reserved by the caller, passed as 0
     */
    public static void initialize(Context context, String userId, String adUnitId, boolean askConsent,
                                  AdInitListener listener, int flags) {
        Boolean gdprApplies = null;
        if (askConsent) {
            SharedPreferences prefs = getPrefs(context);
            if (prefs.contains("gdpr")) {
                gdprApplies = prefs.getBoolean("gdpr", false);
            }
        }
        boolean first;
        synchronized (waiting) {
            first = !started;
            if (!first && !initialized && listener != null) {
                waiting.add(listener);
            }
        }
        if (first) {
            listener.initAdsSdk(context, userId, adUnitId, listener, gdprApplies);
        } else if (initialized && listener != null) {
            listener.onSdkReady();
        }
    }

    /**
     * Remembers whether ads may be personalized and whether GDPR applies (null: unknown).
     */
    public static void setPersonalization(Context context, boolean disablePersonalizedAds, Boolean gdprApplies) {
        SharedPreferences.Editor editor = getPrefs(context).edit()
                .putBoolean("personalized", !disablePersonalizedAds);
        if (gdprApplies == null) {
            editor.remove("gdpr");
        } else {
            editor.putBoolean("gdpr", gdprApplies);
        }
        editor.apply();
    }

    public static boolean isPersonalized(Context context) {
        return getPrefs(context).getBoolean("personalized", true);
    }

    public static void initAdsNetwork(Context context, String adUnitId, SdkInitializationListener listener) {
        MoPub.initializeSdk(context, new SdkConfiguration.Builder(adUnitId).build(), listener);
    }

    /**
     * Tells the listeners that came after start-up that the SDK is ready; the caller sets
     * initialized first, once it has applied consent.
     */
    public static void notifyInitialized(Context context) {
        List<AdInitListener> ready;
        synchronized (waiting) {
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (AdInitListener listener : ready) {
            listener.onSdkReady();
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
