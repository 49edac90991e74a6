/*
 * Checks whether events reach Answers by reading what it logs under the "Answers" tag. Because the
 * application is lazy, each test can prepare state before AppUnderTest.start creates it. Before
 * each test the Fabric initialized flag is reset, so every test starts Fabric again. The second
 * test first writes the default shared preferences file with error reporting disabled.
 */
package com.garvelin.cast.dcasu.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * Analytics: events reach the analytics stand-ins, unless the user turned error reporting
 * off before the app started. The application is made only once the test has set up the device.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AnalyticsTest {

    /** A new process: Fabric has not been started yet. */
    @Before
    public void newProcess() throws Exception {
        // Runs before each test, as the application is created fresh per test.
        AppUnderTest.noOutsideNetwork();
        // Reset through reflection because the flag is a static field that would otherwise still
        // be true from a previous test.
        Field fabric = Fabric.class.getDeclaredField("initialized");
        fabric.setAccessible(true);
        fabric.set(null, false);
    }

    @After
    public void leave() throws Exception {
        // Runs after each test, since each test starts the app itself.
        AppUnderTest.leave();
    }

    /** Opens the premium dialog from the drawer and tells whether Answers heard of it. */
    private static boolean premiumDialogReported() {
        // Clearing first means only log lines from this screen and this click can count.
        ShadowLog.clear();
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // The drawer is ready only after the pending main-thread work has run.
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationView) activity.findViewById(R.id.nav_drawer_items)).getMenu()
                .performIdentifierAction(R.id.nav_premium, 0);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            // The event name is followed by a space in the message, so a longer event name sharing
            // the prefix is not matched.
            if (item.msg.startsWith("what_is_premium_dialog ")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eventsReachAnswersWhenReportingIsAllowed() {
        AppUnderTest.start();
        assertTrue(premiumDialogReported());
    }

    @Test
    public void reportingTurnedOffBeforeTheStartSendsNothing() throws Exception {
        // The file is written where the lazy application will look for its default preferences:
        // <package>-dataDir/shared_prefs/<package>_preferences.xml.
        String pkg = "com.garvelin.cast.dcasu";
        Path prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists(pkg + "-dataDir")
                .resolve("shared_prefs");
        Files.createDirectories(prefs);
        Files.write(prefs.resolve(pkg + "_preferences.xml"), ("<?xml version='1.0' encoding='utf-8' "
                + "standalone='yes' ?>\n<map>\n<boolean name=\"pref_key_disable_error_reporting\" "
                + "value=\"true\" />\n</map>\n").getBytes(StandardCharsets.UTF_8));
        // Starting only after the file exists lets the app read reporting as already disabled on
        // its very first start.
        AppUnderTest.start();
        assertFalse(premiumDialogReported());
    }
}
