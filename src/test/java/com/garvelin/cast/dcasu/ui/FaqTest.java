/*
 * Checks the FAQ screen and its contact form. FAQActivity is opened three ways: from the drawer of
 * a ServerListActivity, through the intent that DCastApplication.onBufferingStarted starts, or
 * directly. The questions helper lays out the FAQ list so that every row exists as a child, and
 * answersShown then reads one row's answer visibility. The contact test fills the dialog's text
 * field, presses its positive button, and checks the error the layout shows or the mail intent
 * handed to the system. Each test cuts off outside network before it runs and calls
 * AppUnderTest.leave after it.
 */
package com.garvelin.cast.dcasu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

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
 * FAQ and contact us: questions open their answers, the buffering FAQ opens on its
 * question, and the contact form refuses bad answers before handing a mail to the system.
 */
@RunWith(RobolectricTestRunner.class)
public class FaqTest {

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
     * The 4000-pixel height lets all six questions be laid out as children, so getChildAt can
     * reach any row by its index.
     */
    private static RecyclerView questions(FAQActivity faq) {
        RecyclerView list = faq.findViewById(R.id.faq_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static boolean answersShown(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.faq_answer_list).getVisibility() == View.VISIBLE;
    }

    @Test
    public void questionsOpenTheirAnswersAndBufferingOpensOnItsOwn() {
        DCastApplication app = AppUnderTest.start();
        ServerListActivity start = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        idle();
        ((NavigationView) start.findViewById(R.id.nav_drawer_items)).getMenu()
                .performIdentifierAction(R.id.nav_faq, 0);
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        idle();
        RecyclerView list = questions(faq);
        // The FAQ lists exactly six questions.
        assertEquals(6, list.getAdapter().getItemCount());
        assertTrue(!answersShown(list, 1));
        // Clicking a question row expands its own answers. Before the click the answers of row 1
        // are hidden.
        list.getChildAt(1).findViewById(R.id.faq_question).performClick();
        assertTrue(answersShown(list, 1));

        // The buffering hook starts an FAQ intent of its own. Built from that intent, the screen
        // shows the first question's answers already open while the second stays closed.
        app.onBufferingStarted(start);
        Intent buffering = shadowOf(app).getNextStartedActivity();
        FAQActivity bufferingFaq = Robolectric.buildActivity(FAQActivity.class, buffering).setup().get();
        idle();
        RecyclerView bufferingList = questions(bufferingFaq);
        assertTrue(answersShown(bufferingList, 0));
        assertTrue(!answersShown(bufferingList, 1));
    }

    @Test
    public void contactUsRefusesBadAnswersThenMailsSupport() {
        DCastApplication app = AppUnderTest.start();
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        idle();
        faq.findViewById(R.id.contact_us).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.edit_text_1);
        TextInputLayout layout = dialog.findViewById(R.id.edit_text_1_error);
        // android.R.id.button1 is the dialog's positive button, the one that sends.
        View send = dialog.findViewById(android.R.id.button1);

        // Each row pairs a refused answer with the error it must raise: whitespace only counts as
        // empty, an email address is refused, and a plain number is refused.
        String[][] refused = {
                {"  ", app.getString(R.string.empty_field_error_message)},
                {"me@mail.example", app.getString(R.string.an_email_address_is_not_a_valid_answer)},
                {"12345", app.getString(R.string.a_number_is_not_valid_response)},
        };
        for (String[] answer : refused) {
            text.setText(answer[0]);
            send.performClick();
            assertEquals(answer[1], String.valueOf(layout.getError()));
            assertTrue(dialog.isShowing());
            // A refused answer keeps the dialog open and starts no activity.
            assertNull(shadowOf(app).getNextStartedActivity());
        }

        // The answer holds "&" and "#", which must be percent-encoded in the mailto URI as %26 and
        // %23, or they would end the query or begin a fragment.
        text.setText("Videos stop after a minute & then #2");
        send.performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The started intent is a chooser, and the mail itself is carried in its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:" + app.getSupportEmail() + "?subject=Feedback for"));
        assertTrue(mail.getDataString().contains("Videos stop after a minute"));
        assertTrue(mail.getDataString().contains("Videos stop after a minute %26 then %232"));
        // After a valid answer is sent, the dialog is closed.
        assertTrue(!dialog.isShowing());
    }
}
