package com.garvelin.ads.core;

import android.content.Context;

/**
 * The app's side of the ad start-up that AdConfig drives: AdConfig.initialize asks it to start
 * analytics and the ad SDK (initAdsSdk) and hands it the consent the user gave; the app reports
 * back through onInitialized (start requested) and onSdkReady (SDK finished).
 */
public interface AdInitListener {
    void onInitialized();

    void initAdsSdk(Context context, String userUniqueID, String oneAdUnitID,
                    AdInitListener analyticsAndAdsInitializedListener, Boolean gdprApplies);

    String getPrivacyPolicyUrl();

    void savePrivacyConsent(Context context, boolean allowErrorReporting, boolean allowDomainReporting,
                            boolean allowPersonalizedAds);

    void onSdkReady();
}
