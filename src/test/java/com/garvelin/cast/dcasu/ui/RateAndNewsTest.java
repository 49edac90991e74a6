/*
 * Drives the server list screen under Robolectric to check the rate prompt and the change log
 * dialog. Each test calls AppUnderTest's start before building an activity and its leave step
 * afterwards. The rate tests open the prompt either from the drawer or by saving three played
 * items before the screen starts. They then read the intent the app started from the shadow
 * application to see where each button leads. The change-log test writes an older stored version
 * into the default preferences, so that the next start counts as one after an update.
 */
package com.garvelin.cast.dcasu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.database.AppDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Rate and feedback, the change log and the drawer's outside links.
 */
@RunWith(RobolectricTestRunner.class)
public class RateAndNewsTest {

    @Before
    public void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
    }

    @After
    public void leave() throws Exception {
        AppUnderTest.leave();
    }

    /**
     * Runs every task already queued on the main looper, so work the activity posts during setup,
     * such as showing a dialog, has happened before the test looks for it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Menu drawer(ServerListActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_drawer_items)).getMenu();
    }

    /**
     * Takes the next activity started by the app off the shadow application's queue and fails
     * unless it is a view intent; each call consumes one intent, so calls must follow the order in
     * which the links were opened.
     */
    private static Intent viewed(DCastApplication app) {
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view;
    }

    @Test
    public void drawerRateUnhappyMailsFeedbackAndHidesTheItem() {
        DCastApplication app = AppUnderTest.start();
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        idle();
        assertTrue(drawer(activity).findItem(R.id.nav_rate_us).isVisible());
        // Opens the rate prompt the way a tap on the drawer entry does.
        drawer(activity).performIdentifierAction(R.id.nav_rate_us, 0);
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.report_problem).performClick();

        // The feedback action starts a wrapper intent, so the mail intent is the one carried in
        // EXTRA_INTENT rather than the started intent itself.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:feedback@support.example?subject=Feedback for"));
        // Choosing feedback both closes the prompt and hides the drawer entry, so the prompt is
        // not offered again from there.
        assertFalse(rate.isShowing());
        assertFalse(drawer(activity).findItem(R.id.nav_rate_us).isVisible());
    }

    @Test
    public void autoRateAfterThreePlayedItemsHappyOpensTheStoreOnce() {
        DCastApplication app = AppUnderTest.start();
        // Saves three played items with ids 0, 1 and 2; this count is enough for the screen to
        // show the rate prompt on its own, without a drawer tap.
        for (int i = 0; i < 3; i++) {
            AppDatabase.savePlayedMediaWithEpisode(i, "smb://nas", "f" + i, "film " + i, null, null, null,
                    120000, 3600000);
        }
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        idle();
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.rate_app).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), viewed(app).getDataString());
        assertFalse(drawer(activity).findItem(R.id.nav_rate_us).isVisible());

        // Clearing the recorded dialogs before a second start means a null latest dialog proves
        // the prompt stayed away, instead of finding the one from the first screen.
        ShadowDialog.reset();
        Robolectric.buildActivity(ServerListActivity.class).setup();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void changeLogOnANewVersionOnlyAndFromTheDrawerWithTheOutsideLinks() {
        DCastApplication app = AppUnderTest.start();
        // First install: no change log.
        Robolectric.buildActivity(ServerListActivity.class).setup();
        // No stored last version counts as a first install, so the log stays hidden.
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        // Started again after an update from an older version: the change log shows, once.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("changes.dialog.lastversion", "0.1").commit();
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        idle();
        Dialog news = ShadowDialog.getLatestDialog();
        assertNotNull(news);
        assertTrue(news.isShowing());
        RecyclerView list = news.findViewById(R.id.change_log_list);
        assertTrue(list.getAdapter().getItemCount() > 1);
        news.dismiss();
        // A third start after the dismissal must show nothing, which checks that the log appears
        // only once per update.
        ShadowDialog.reset();
        Robolectric.buildActivity(ServerListActivity.class).setup();
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        // The drawer entry opens the log on demand, whatever version is stored.
        drawer(activity).performIdentifierAction(R.id.nav_whats_new, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The beta and other-app entries each start one view intent, and viewed takes them in that
        // order.
        drawer(activity).performIdentifierAction(R.id.nav_beta, 0);
        assertEquals("https://play.google.com/apps/testing/" + app.getPackageName(), viewed(app).getDataString());
        drawer(activity).performIdentifierAction(R.id.nav_other_app, 0);
        assertTrue(viewed(app).getDataString().startsWith("https://play.google.com/store/apps/dev?id="));
    }
}
