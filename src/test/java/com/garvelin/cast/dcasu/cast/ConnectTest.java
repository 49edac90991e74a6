/*
 * Exercises the cast device picker. System properties name the devices a scan should turn up,
 * openPicker starts the app and taps the cast icon, and the tests read the picker's RecyclerView
 * rows through rows(). The picker opens with the scan settings dialog on top of it, so shown
 * dialog 0 is the picker and shown dialog 1 is the scan settings; scanForAllTypes ticks every kind
 * there and confirms. idle() advances main-looper time instead of waiting for real. The After hook
 * clears all three properties the tests set, so the next test starts from none of them.
 */
package com.garvelin.cast.dcasu.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.ui.ServerListActivity;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Connecting: the cast icon's picker lists the devices of the kinds the scan
 * settings name (one of each kind), rescans, connects the tapped one and disconnects it; a webOS or
 * Netcast TV asks for its PIN; the troubleshooter turns on scanning for the kind of device not found.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Before
    public void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
    }

    /** Each test starts the app afresh, with a new cast session. */
    @After
    public void leave() throws Exception {
        AppUnderTest.leave();
        System.clearProperty("connectsdk.devices");
        System.clearProperty("cast.devices");
        System.clearProperty("connectsdk.pin");
    }

    /**
     * Advances the main looper's clock by ms and runs every task due within that time, so delayed
     * main-thread work happens without real waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The rows' text views of that id, laid out as on a phone screen. */
    public static List<View> rows(RecyclerView list, int textId, List<String> names) {
        // RecyclerView adds its row views during layout, so this pass at a fixed 480 by 2000 pixel
        // size is what fills getChildCount; only rows that fit that height become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        // names is an output parameter: it is cleared and then refilled in step with the returned
        // rows, so names.indexOf(x) is the index of x's row.
        names.clear();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(textId);
            // Children without a view of textId are skipped, so the indexes count only the rows
            // that have one.
            if (name != null) {
                rows.add(list.getChildAt(i));
                names.add(name.getText().toString());
            }
        }
        return rows;
    }

    /** Starts the app and its first screen, opens the picker from the cast icon. */
    static ServerListActivity openPicker() {
        AppUnderTest.start();
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // One second of looper time lets the screen finish its start-up work before the icon is
        // tapped; the second idle lets the picker and the scan settings above it show.
        idle(1000);
        activity.findViewById(R.id.cast_icon).performClick();
        idle(1000);
        return activity;
    }

    /** Ticks every device type in the scan settings the picker opened on top, then Done. */
    static void scanForAllTypes(Dialog scan) {
        for (View row : rows(scan.findViewById(R.id.scan_configuration_device_list), R.id.device_title,
                new ArrayList<>())) {
            // Only unticked rows are clicked, so a kind that is already ticked stays ticked.
            if (!((Checkable) row.findViewById(R.id.device_selected)).isChecked()) {
                row.performClick();
            }
        }
        scan.findViewById(android.R.id.button1).performClick();
        // Six seconds of looper time give the scan over the newly ticked kinds time to report its
        // devices before the caller reads the list.
        idle(6000);
    }

    @Test
    public void pickerListsEachKindScannedForAndConnectsTheTappedOne() {
        // Each entry is kind:name. Once every kind is scanned for, the picker should list these
        // six plus the device named in cast.devices.
        System.setProperty("connectsdk.devices", "DLNA:Living room,Roku:Den Roku,webOS:Bedroom webOS,"
                + "Netcast:Hall Netcast,FireTV:Fire stick,AirPlay:Apple TV");
        System.setProperty("cast.devices", "Kitchen");
        ServerListActivity activity = openPicker();
        Dialog picker = ShadowDialog.getShownDialogs().get(0);
        RecyclerView list = picker.findViewById(R.id.connect_dialog_device_list);
        List<String> names = new ArrayList<>();
        rows(list, R.id.device_name, names);
        // Before the scan settings are confirmed, only the device from cast.devices shows in the
        // list.
        assertEquals(List.of("Kitchen"), names);

        scanForAllTypes(ShadowDialog.getShownDialogs().get(1));
        rows(list, R.id.device_name, names);
        // The list is sorted before comparing because the picker's order is not under test; the
        // seven names are the six entries above plus Kitchen.
        assertEquals(List.of("Apple TV", "Bedroom webOS", "Den Roku", "Fire stick", "Hall Netcast", "Kitchen",
                "Living room"), names.stream().sorted().collect(Collectors.toList()));

        // Changing the property before tapping Rescan means Attic can only appear if the button
        // really scans again.
        System.setProperty("connectsdk.devices", "DLNA:Living room,DLNA:Attic");
        picker.findViewById(R.id.rescan_button).performClick();
        idle(6000);
        List<View> found = rows(list, R.id.device_name, names);
        assertTrue(names.contains("Attic"));

        // found and names come from the same rows call, so the index of a name picks that name's
        // row.
        found.get(names.indexOf("Living room")).performClick();
        idle(1000);
        CastSessionManager session = CastSessionManager.getInstance(AppUnderTest.start());
        Checkable icon = activity.findViewById(R.id.cast_icon);
        assertTrue(session.isConnected());
        assertTrue(icon.isChecked());
        assertFalse(picker.isShowing());

        // While connected, tapping the icon opens a dialog whose positive button disconnects, as
        // the two asserts after it show.
        activity.findViewById(R.id.cast_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle(1000);
        assertFalse(session.isConnected());
        assertFalse(icon.isChecked());
    }

    @Test
    public void lgTvsConnectWithTheRightPinOnly() {
        System.setProperty("connectsdk.devices", "webOS:Bedroom webOS,Netcast:Hall Netcast");
        // The PIN both TVs accept. Each TV is tried first with a wrong PIN and then with this one.
        System.setProperty("connectsdk.pin", "4321");
        ServerListActivity activity = openPicker();
        Dialog picker = ShadowDialog.getShownDialogs().get(0);
        scanForAllTypes(ShadowDialog.getShownDialogs().get(1));
        CastSessionManager session = CastSessionManager.getInstance(AppUnderTest.start());
        for (String tv : new String[] {"Bedroom webOS", "Hall Netcast"}) {
            for (String pin : new String[] {"1111", "4321"}) {
                // After a pairing attempt the picker may no longer be showing, so it is reopened
                // from the cast icon, and the latest dialog is taken as the new picker.
                if (!picker.isShowing()) {
                    activity.findViewById(R.id.cast_icon).performClick();
                    idle(100);
                    picker = ShadowDialog.getLatestDialog();
                }
                List<String> names = new ArrayList<>();
                List<View> found = rows(picker.findViewById(R.id.connect_dialog_device_list), R.id.device_name, names);
                found.get(names.indexOf(tv)).performClick();
                idle(1000);
                // The PIN dialog, under the LG warning a Netcast TV brings.
                Dialog pairing = null;
                EditText input = null;
                // Keeps the last dialog that is still showing and holds an EditText, so dismissed
                // dialogs and dialogs without a field are passed over. If none is found, input
                // stays null and setText throws.
                for (Dialog shown : ShadowDialog.getShownDialogs()) {
                    EditText field = shown.isShowing() ? findEditText(shown.getWindow().getDecorView()) : null;
                    if (field != null) {
                        pairing = shown;
                        input = field;
                    }
                }
                input.setText(pin);
                pairing.findViewById(android.R.id.button1).performClick();
                idle(1000);
                // The message names the TV and the PIN, so a failure shows which pair broke;
                // connected must be true exactly when the PIN is 4321.
                assertEquals(tv + " " + pin, pin.equals("4321"), session.isConnected());
            }
            // Disconnects through the icon's dialog, so the next TV's wrong-PIN attempt starts
            // unconnected.
            activity.findViewById(R.id.cast_icon).performClick();
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            idle(1000);
        }
    }

    @Test
    public void troubleshooterEnablesTheKindOfTheDeviceNotFound() {
        System.setProperty("connectsdk.devices", "Roku:Den Roku");
        openPicker();
        Dialog picker = ShadowDialog.getShownDialogs().get(0);
        // Confirms the scan settings as they open, without ticking anything, and the assert below
        // then expects Den Roku to be missing from the list.
        ShadowDialog.getShownDialogs().get(1).findViewById(android.R.id.button1).performClick();
        RecyclerView list = picker.findViewById(R.id.connect_dialog_device_list);
        List<String> names = new ArrayList<>();
        rows(list, R.id.device_name, names);
        assertFalse(names.contains("Den Roku"));

        picker.findViewById(R.id.device_list_troubleshooter).performClick();
        idle(100);
        Dialog question = ShadowDialog.getLatestDialog();
        List<View> answers = rows(question.findViewById(R.id.troubleshooting_answers), R.id.answer_text, names);
        // The answer row is picked by its text from the app's string resource, so the match
        // follows whatever that resource says.
        answers.get(names.indexOf(AppUnderTest.start().getString(
                R.string.troubleshooter_streaming_device_question_roku))).performClick();
        // Six seconds of looper time for the scan that the troubleshooter's answer sets off to
        // find the Roku.
        idle(6000);
        rows(list, R.id.device_name, names);
        assertTrue(names.contains("Den Roku"));
    }

    /**
     * Searches depth-first and returns the first EditText found at or under view, or null when
     * there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
