/*
 * Walks the connect dialog's troubleshooter under Robolectric, from the device list with no device
 * found, through the questions, to the support form. showing picks, from every dialog shown so
 * far, the first one still showing that contains a given view, so closed questions and answers are
 * skipped. laidOut forces the answer list to lay out so its rows exist. answer then clicks a row
 * of whichever question is showing, and answerTitle reads the title of the answer that is showing.
 */
package com.garvelin.cast.dcasu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Troubleshooter: from the connect dialog with no device found, the device-kind question
 * leads to that kind's answer, the smart-TV kind to its own question, and an answer to support.
 */
@RunWith(RobolectricTestRunner.class)
public class TroubleshooterTest {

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

    /**
     * RecyclerView binds rows only during layout, so the list is laid out at 480 by 4000, tall
     * enough that the later rows the test clicks, up to index 10, have child views.
     */
    private static RecyclerView laidOut(Dialog dialog, int listId) {
        RecyclerView list = dialog.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static Dialog showing(int viewId) {
        // getShownDialogs also returns dismissed dialogs, so isShowing filters them out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog showing " + viewId);
    }

    /** Picks the answer at the given row of the question that is showing. */
    private static void answer(int row) {
        // The child index equals the answer's position only while the list is unscrolled, which it
        // is after laidOut.
        laidOut(showing(R.id.troubleshooting_answers), R.id.troubleshooting_answers).getChildAt(row).performClick();
        idle();
    }

    private static String answerTitle() {
        return ((TextView) showing(R.id.troubleshooting_answer_dialog_title)
                .findViewById(R.id.troubleshooting_answer_dialog_title)).getText().toString();
    }

    @Test
    public void deviceKindsLeadToTheirAnswersAndSupport() {
        DCastApplication app = AppUnderTest.start();
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.cast_icon).performClick();
        idle();
        RecyclerView devices = laidOut(showing(R.id.connect_dialog_device_list), R.id.connect_dialog_device_list);
        View troubleshoot = null;
        // Keeps the last row that offers the troubleshooter; with no device found, the list is
        // expected to contain such a row.
        for (int i = 0; i < devices.getChildCount(); i++) {
            View row = devices.getChildAt(i).findViewById(R.id.device_list_troubleshooter);
            troubleshoot = row != null ? row : troubleshoot;
        }
        assertNotNull(troubleshoot);

        troubleshoot.performClick();
        idle();
        Dialog question = showing(R.id.troubleshooting_answers);
        // The device-kind question offers 12 answers.
        assertEquals(12, laidOut(question, R.id.troubleshooting_answers).getAdapter().getItemCount());
        answer(0);
        assertEquals(app.getString(R.string.troubleshooter_streaming_device_answer_google_cast_title), answerTitle());

        // Back goes to the device-kind question again.
        showing(R.id.troubleshooting_answer_dialog_title).findViewById(android.R.id.button2).performClick();
        idle();
        answer(10);
        assertEquals(app.getString(R.string.troubleshooter_streaming_device_answer_ps_title), answerTitle());

        showing(R.id.troubleshooting_answer_dialog_title).findViewById(android.R.id.button2).performClick();
        idle();
        // Row 5 is the smart-TV kind, which leads to a further question instead of an answer; row
        // 3 of that question leads to the other-device answer.
        answer(5);
        TextView smartTv = showing(R.id.troubleshooting_answers).findViewById(R.id.troubleshooting_question);
        assertEquals(app.getString(R.string.troubleshooter_smart_tv_question), smartTv.getText().toString());
        answer(3);
        assertEquals(app.getString(R.string.troubleshooter_streaming_device_answer_other_title), answerTitle());

        // Contact support opens a dialog holding the edit_text_1 field, which is checked as
        // showing.
        showing(R.id.troubleshooting_answer_dialog_title)
                .findViewById(R.id.troubleshooting_answer_dialog_contact_support).performClick();
        idle();
        assertTrue(showing(R.id.edit_text_1).isShowing());
    }
}
