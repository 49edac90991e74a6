/*
 * Checks that the app's premium flag turns on only after a PurchaseManager is built while the test
 * billing client reports the item named premium.upgrade as owned. Each check first idles the main
 * looper so that work posted there runs. The @After hook empties the owned set, so the next test
 * starts from a store that owns nothing.
 */
package com.garvelin.cast.dcasu.playback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.ui.DCastApplication;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Premium follows the store: unpaid unless the store reports the premium item as owned.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @BeforeClass
    public static void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
    }

    @AfterClass
    public static void leave() throws Exception {
        AppUnderTest.leave();
    }

    @After
    public void storeOwnsNothing() {
        BillingClient.clearOwnedForTest();
    }

    @Test
    public void premiumOnlyWhenTheStoreReportsThePremiumItem() {
        DCastApplication app = AppUnderTest.start();
        // A fresh start, with nothing marked owned, must not be premium.
        assertFalse(app.isPremium());

        // Owning an unrelated item must leave the app unpaid even after a manager has been built.
        BillingClient.setOwnedForTest("other.item");
        new PurchaseManager(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.isPremium());

        // Cleared first so the second manager sees only the premium item, not other.item beside
        // it.
        BillingClient.clearOwnedForTest();
        BillingClient.setOwnedForTest("premium.upgrade");
        new PurchaseManager(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isPremium());
    }
}
