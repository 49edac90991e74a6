package com.garvelin.ads.consent;

import android.content.Context;

import com.garvelin.ads.core.AdInitListener;

/**
 * An AdInitListener seen from a screen that follows the consent flow: the start-up steps arrive
 * under consent names (the SDK finished means consent is resolved; a later ready call means it
 * changed).
 */
public abstract class ConsentCallback implements AdInitListener {

    public abstract void onConsentResolved();

    public abstract void saveConsent(Context context, boolean allowErrorReporting,
                                     boolean allowDomainReporting, boolean allowPersonalizedAds);

    public abstract void onConsentUpdated();

    public abstract void initializeAnalyticsAndAds(Context context, String userId, String trackingID,
                                                   ConsentCallback listener, Boolean usePersonalizedAds);

    private boolean resolved = false;

    @Override
    public void onInitialized() {
    }

    @Override
    public void initAdsSdk(Context context, String userUniqueID, String oneAdUnitID,
                           AdInitListener analyticsAndAdsInitializedListener, Boolean gdprApplies) {
        initializeAnalyticsAndAds(context, userUniqueID, oneAdUnitID, this, gdprApplies);
    }

    @Override
    public void savePrivacyConsent(Context context, boolean allowErrorReporting, boolean allowDomainReporting,
                                   boolean allowPersonalizedAds) {
        saveConsent(context, allowErrorReporting, allowDomainReporting, allowPersonalizedAds);
    }

    /**
     * The first ready call resolves consent; any later one means it was updated.
     */
    @Override
    public void onSdkReady() {
        if (!resolved) {
            resolved = true;
            onConsentResolved();
        } else {
            onConsentUpdated();
        }
    }
}
