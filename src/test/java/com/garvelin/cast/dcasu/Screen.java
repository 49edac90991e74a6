package com.garvelin.cast.dcasu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garvelin.cast.dcasu.ui.DirectoryActivity;
import com.garvelin.cast.dcasu.ui.ServerListActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Driving the app's screens as a user does: waiting for rows to show, following started activities. */
public final class Screen {

    private Screen() {}

    /** Lets the main thread run what was posted to it for a tenth of a second. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles until the condition holds, failing after 15 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /** The row of the list, laid out as on a phone screen, whose text view of that id shows the title; or null. */
    public static View row(RecyclerView list, int textId, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits for that row to show. */
    public static View waitForRow(Activity activity, int listId, int textId, String title) throws Exception {
        View[] found = new View[1];
        waitFor(() -> (found[0] = row(activity.findViewById(listId), textId, title)) != null);
        return found[0];
    }

    /** Taps the server's card on the server list and opens the folder screen it starts. */
    public static DirectoryActivity openServer(ServerListActivity screen, String name) throws Exception {
        waitForRow(screen, R.id.server_list, R.id.server_name_middle, name).performClick();
        Intent open = waitForStarted(screen, DirectoryActivity.class.getName());
        return Robolectric.buildActivity(DirectoryActivity.class, open).setup().get();
    }

    /** Taps the file's row with no device connected and chooses to play it here: the address handed to a player. */
    public static Uri playHere(DirectoryActivity browse, String title) throws Exception {
        waitForRow(browse, R.id.directory_items, R.id.directory_item_name, title).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
        return waitForStarted(browse, Intent.ACTION_VIEW).getData();
    }

    /** Waits for the activity to start one whose component or action is the given one, skipping others. */
    public static Intent waitForStarted(Activity activity, String componentOrAction) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                boolean matches = next.getComponent() != null
                        ? componentOrAction.equals(next.getComponent().getClassName()) : componentOrAction.equals(next.getAction());
                found[0] = matches ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
