/*
 * Checks that the FTP add-server form rejects an empty address. Every other field is filled, so
 * the address is the only missing field. The test opens the form from the floating button and the
 * type chooser, then clicks the positive button. It expects the form to stay open, show an error
 * only on the address, and leave the FTP server table empty.
 */
package com.garvelin.cast.dcasu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.database.AppDatabase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Adding a server: a form with an empty required field is refused with its message and saves
 * nothing. (Each kind's form, with Test and Add, is driven by the protocol tests through ServerForm.)
 */
@RunWith(RobolectricTestRunner.class)
public class AddServerTest {

    @BeforeClass
    public static void noOutsideNetwork() {
        // Keeps the app off the network for this class; leave undoes what start set up.
        AppUnderTest.noOutsideNetwork();
    }

    @AfterClass
    public static void leave() throws Exception {
        AppUnderTest.leave();
    }

    @Test
    public void anEmptyAddressIsRefusedWithItsMessage() {
        DCastApplication app = AppUnderTest.start();
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // Runs queued main-thread work so the list screen has finished setting up before the
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.add_server_fab).performClick();
        // The latest dialog is the kind chooser; choosing FTP replaces it as the latest with the
        // form.
        ShadowDialog.getLatestDialog().findViewById(R.id.add_ftp).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.server_port)).setText("21");
        ((EditText) form.findViewById(R.id.server_username)).setText("bob");
        ((EditText) form.findViewById(R.id.server_password)).setText("pw");
        // The positive button validates the form before anything is saved.
        form.findViewById(android.R.id.button1).performClick();
        // Lets any posted validation or dismissal run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // Still showing means the add was refused rather than the form being closed.
        assertTrue(form.isShowing());
        TextInputLayout address = form.findViewById(R.id.server_address_layout);
        assertEquals(app.getString(R.string.enter_value_error), String.valueOf(address.getError()));
        // The port was given, so only the address layout may carry an error.
        assertNull(((TextInputLayout) form.findViewById(R.id.server_port_layout)).getError());
        // Nothing may reach the database when validation fails.
        assertTrue(AppDatabase.getFtpServers().isEmpty());
    }
}
