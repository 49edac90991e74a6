/*
 * Opens the settings screen and the permission prompts under Robolectric and checks what each
 * changes in the values the code reads: CastSessionManager's settings and AppSettings' flags. tap
 * finds a preference's row in the fragment's ListView by object identity and clicks it the way a
 * user would. appSettings records every static no-argument is method on AppSettings as name=value
 * strings, so comparing one record taken before a tap with one taken after shows whether any flag
 * changed. Permission results are delivered by calling onRequestPermissionsResult directly with
 * the request codes from AppConfig.
 */
package com.garvelin.cast.dcasu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import com.garvelin.android.utils.AppConfig;
import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.playback.AppSettings;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings and permissions, opened from the drawer as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
    }

    @After
    public void leave() throws Exception {
        AppUnderTest.leave();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the preference with the given key in the settings list. */
    private static void tap(SettingsFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        Preference wanted = screen.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter holds the Preference objects themselves, so an identity comparison finds
            // the row.
            if (list.getAdapter().getItem(i) == wanted) {
                // No row view is passed; position and id are both the row index.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void forwardSecondsAndPauseOnRingReachTheCastSession() {
        DCastApplication app = AppUnderTest.start();
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        idle();
        NavigationView nav = list.findViewById(R.id.nav_drawer_items);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // Builds the activity from the intent the drawer started, so it receives whatever that
        // intent carries.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        idle();
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        CastSessionManager cast = CastSessionManager.getInstance(app);

        String forwardKey = app.getString(R.string.pref_key_forward);
        // The tap opens the edit dialog; the text goes into the preference's EditText, and the
        // positive button commits 42 seconds to the cast session.
        tap(fragment, forwardKey);
        ((EditTextPreference) fragment.findPreference(forwardKey)).getEditText().setText("42");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(42, cast.getSkipForwardSeconds());

        // Without the phone state the box stays unticked and the permission is asked for.
        String ringKey = app.getString(R.string.pref_key_pause_on_incoming_call);
        tap(fragment, ringKey);
        assertFalse(((CheckBoxPreference) fragment.findPreference(ringKey)).isChecked());
        // Without the permission, the tap leaves the box unticked and asks for READ_PHONE_STATE as
        // the most recent request.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(cast.shouldPauseOnRing());

        // The permission is granted on the shadow before the result arrives, so the code's own
        // permission check passes and the box ticks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(AppConfig.REQUEST_PHONE_STATE,
                new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(((CheckBoxPreference) fragment.findPreference(ringKey)).isChecked());
        assertTrue(cast.shouldPauseOnRing());
    }

    /** What the code reads: every is... flag AppSettings keeps. */
    private static List<Object> appSettings() throws Exception {
        List<Object> values = new ArrayList<>();
        // invoke(null) works only on static methods, so every public method whose name starts with
        // is and takes no parameters must be static.
        for (Method flag : AppSettings.class.getMethods()) {
            if (flag.getName().startsWith("is") && flag.getParameterCount() == 0) {
                values.add(flag.getName() + "=" + flag.invoke(null));
            }
        }
        return values;
    }

    @Test
    public void everyBoxOnTheScreenChangesWhatTheCodeReads() throws Exception {
        DCastApplication app = AppUnderTest.start();
        // Granted up front, so the pause-on-ring box can actually tick; otherwise its tap would
        // change no flag and fail the comparison.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        int boxes = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof CheckBoxPreference) {
                String key = ((Preference) list.getAdapter().getItem(i)).getKey();
                List<Object> before = appSettings();
                tap(fragment, key);
                // The key serves as the failure message, which names the box whose tap changed
                // nothing.
                assertNotEquals(key, before, appSettings());
                boxes++;
            }
        }
        // Adding or removing a checkbox on the screen must also change this count.
        assertEquals(14, boxes);
    }

    @Test
    public void storageRefusedForGoodOffersTheAppSettings() {
        DCastApplication app = AppUnderTest.start();
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        idle();
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The list screen asks for storage as soon as it starts.
        assertEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A denial brings up a dialog whose positive button opens the system page for this app's
        // details, addressed by a package URI.
        activity.onRequestPermissionsResult(AppConfig.REQUEST_STORAGE, new String[] {storage},
                new int[] {PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(android.R.id.button1).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }
}
