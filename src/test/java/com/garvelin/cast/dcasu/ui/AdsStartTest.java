/*
 * Checks that the application starts the ad SDK once at startup, via the flags AdConfig exposes.
 * When a screen later calls initAds with its own ConsentCallback, the callback should hear
 * onConsentResolved once and initializeAnalyticsAndAds zero times.
 */
package com.garvelin.cast.dcasu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvelin.ads.consent.ConsentCallback;
import com.garvelin.ads.core.AdConfig;
import com.garvelin.cast.dcasu.AppUnderTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Ads and consent: the app starts the ad SDK once; a screen that asks later is told consent
 * is resolved without starting the SDK again.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsStartTest {

    @BeforeClass
    public static void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
    }

    @AfterClass
    public static void leave() throws Exception {
        AppUnderTest.leave();
    }

    @Test
    public void laterScreensHearConsentResolvedWithoutASecondStart() {
        DCastApplication app = AppUnderTest.start();
        // Both flags must already be set by start alone, before any screen asks.
        assertTrue(AdConfig.started);
        assertTrue(AdConfig.initialized);

        // One-element arrays serve as counters the anonymous callback can change while the
        // variables stay final.
        final int[] resolved = {0};
        final int[] starts = {0};
        app.initAds(app, new ConsentCallback() {
            @Override
            public void onConsentResolved() {
                // Counts calls, so both a missing call and a repeated call fail the check below.
                resolved[0]++;
            }

            @Override
            public void saveConsent(Context context, boolean allowErrorReporting,
                                    boolean allowDomainReporting, boolean allowPersonalizedAds) {
            }

            @Override
            public void onConsentUpdated() {
            }

            @Override
            public void initializeAnalyticsAndAds(Context context, String userId, String trackingID,
                                                  ConsentCallback listener, Boolean usePersonalizedAds) {
                // Any call here would mean the SDK is being started a second time.
                starts[0]++;
            }

            @Override
            public String getPrivacyPolicyUrl() {
                return null;
            }
        });

        assertEquals(1, resolved[0]);
        // Zero starts together with one resolution means initAds answered from the state left by
        // the first start.
        assertEquals(0, starts[0]);
    }
}
