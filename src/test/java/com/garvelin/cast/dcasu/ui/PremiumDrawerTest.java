/*
 * Checks premium and ads as the user sees them on the server list and the folder list. Under the
 * billing client's test switches, an unpaid user keeps the premium banner, the drawer item and the
 * MoPubRecyclerAdapter list. Buying through the "what is premium" dialog then shows only a
 * setup-error toast. Once BillingClient.setOwnedForTest marks the item as owned, the same purchase
 * path makes the app premium, hides the banner and item, and later server lists use the plain
 * ServerListAdapter. Each test cuts off outside network first, and the after-test hook clears
 * ownership so that the next test starts unpaid.
 */
package com.garvelin.cast.dcasu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.c.local.LocalFileServer;
import com.mopub.nativeads.MoPubRecyclerAdapter;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Premium and ads from the user's side: the banner and the drawer item start the
 * purchase; the store stand-in answers unpaid, so banner, item and ad rows stay until the store
 * itself reports the premium item as owned.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumDrawerTest {

    @Before
    public void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
    }

    @After
    public void leave() throws Exception {
        // Ownership is cleared before leaving, so that no later test starts as premium.
        BillingClient.clearOwnedForTest();
        AppUnderTest.leave();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void buyFromTheWhatIsPremiumDialog() {
        // Presses the positive button of the latest dialog, the buy button of the "what is
        // premium" dialog, then runs the main looper so the purchase result is handled.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    @Test
    public void unpaidKeepsBannerItemAndAdsUntilTheStoreReportsPremium() {
        DCastApplication app = AppUnderTest.start();
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        idle();
        View banner = activity.findViewById(R.id.learn_about_premium);
        MenuItem item = ((NavigationView) activity.findViewById(R.id.nav_drawer_items)).getMenu()
                .findItem(R.id.nav_premium);
        RecyclerView servers = activity.findViewById(R.id.server_list);
        // For an unpaid user, the server list's adapter is the MoPub wrapper that places ad rows.
        assertTrue(servers.getAdapter() instanceof MoPubRecyclerAdapter);

        banner.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        buyFromTheWhatIsPremiumDialog();
        // The unpaid answer only shows the store setup error with the support address, and nothing
        // becomes premium.
        assertEquals(app.getString(R.string.iab_setup_error_message_start, "support@help.example"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(app.isPremium());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(item.isVisible());

        // The premium item is marked as owned before the second purchase, which is started from
        // the drawer item this time.
        BillingClient.setOwnedForTest("premium.upgrade");
        ((NavigationView) activity.findViewById(R.id.nav_drawer_items)).getMenu()
                .performIdentifierAction(R.id.nav_premium, 0);
        buyFromTheWhatIsPremiumDialog();
        assertTrue(app.isPremium());
        // The banner and the drawer item hide on the open activity itself, without a restart.
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(item.isVisible());

        // A server list built after the purchase uses the plain ServerListAdapter with no ad
        // wrapper, and shows no banner.
        ServerListActivity next = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        idle();
        RecyclerView plain = next.findViewById(R.id.server_list);
        assertTrue(plain.getAdapter() instanceof ServerListAdapter);
        assertEquals(View.GONE, next.findViewById(R.id.learn_about_premium).getVisibility());
    }

    @Test
    public void folderListOfAnUnpaidUserIsLaidOutForAds() throws Exception {
        DCastApplication app = AppUnderTest.start();
        Intent open = new Intent(app, DirectoryActivity.class)
                .putExtra("server_unique_id", LocalFileServer.getInstance().getUniqueId(false))
                .putExtra("use_saved_location", false);
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class, open).setup().get();
        RecyclerView list = activity.findViewById(R.id.directory_items);
        // The folder list's adapter is set only once the listing is ready, so the test polls up to
        // 100 times before checking its type.
        for (int tries = 0; tries < 100 && list.getAdapter() == null; tries++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(list.getAdapter() instanceof MoPubRecyclerAdapter);
    }
}
