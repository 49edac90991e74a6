package com.garvelin.cast.dcasu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.garvelin.cast.dcasu.cast.ConnectTest.rows;
import static com.garvelin.cast.dcasu.cast.PlayTest.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvelin.cast.dcasu.ui.DirectoryActivity;
import com.garvelin.cast.dcasu.ui.ServerListActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the add-server form from the first screen as a user would: pick the kind in the add
 * button's chooser, fill the fields, Test, Add; then open the added server from the list,
 * open a folder, play a file "here" and fetch the app's /gen URL for it as a cast device would.
 */
public final class ServerForm {
    private final ServerListActivity activity;
    private final Dialog form;

    private ServerForm(ServerListActivity activity, Dialog form) {
        this.activity = activity;
        this.form = form;
    }

    /** Starts the app on its first screen and opens the form of that chooser option (R.id.add_*). */
    public static ServerForm open(int option) {
        AppUnderTest.start();
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        activity.findViewById(R.id.add_server_fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return new ServerForm(activity, ShadowDialog.getLatestDialog());
    }

    /** Types the fields the kind shows (null: left as is) and ticks the given checkboxes. */
    public ServerForm fill(String address, Integer port, String path, String user, String password, int... checkboxes) {
        String[] texts = {address, port == null ? null : String.valueOf(port), path, user, password};
        int[] ids = {R.id.server_address, R.id.server_port, R.id.server_path, R.id.server_username, R.id.server_password};
        for (int i = 0; i < ids.length; i++) {
            if (texts[i] != null) {
                ((EditText) form.findViewById(ids[i])).setText(texts[i]);
            }
        }
        for (int checkbox : checkboxes) {
            form.findViewById(checkbox).performClick();
        }
        return this;
    }

    /**
     * Test with a wrong password shows the app's failure line and that error text; then Test again
     * with the right password shows only the success line.
     */
    public ServerForm testWrongThenRight(String error, String password) throws Exception {
        Context app = activity.getApplicationContext();
        assertEquals(Arrays.asList(app.getString(R.string.server_test_failed), error), test("wrong"));
        assertEquals(Arrays.asList(app.getString(R.string.server_test_success_message)), test(password));
        return this;
    }

    /** Taps Test (or Test again) with this password; the result line, then the error line if shown. */
    private List<String> test(String password) throws Exception {
        ((EditText) form.findViewById(R.id.server_password)).setText(password);
        View again = form.findViewById(R.id.test_server_again);
        (again.isShown() ? again : form.findViewById(R.id.test_server)).performClick();
        View result = form.findViewById(R.id.test_server_result_text);
        waitFor(result::isShown);
        List<String> lines = new ArrayList<>(Arrays.asList(((TextView) result).getText().toString()));
        TextView error = form.findViewById(R.id.test_server_result_error_message);
        if (error.isShown()) {
            lines.add(error.getText().toString());
        }
        return lines;
    }

    /**
     * Taps Add, waits for the server's card (its name holds namePart) in the list and opens it;
     * opens the folder of that title there and taps the file of that title, choosing to play it
     * here; then fetches the address the app hands to the player as a cast device would.
     */
    public void addBrowseAndStream(String namePart, String folder, String file, byte[] fileBytes) throws Exception {
        form.findViewById(android.R.id.button1).performClick();
        waitFor(() -> row(activity.findViewById(R.id.server_list), R.id.server_name, namePart) != null);
        row(activity.findViewById(R.id.server_list), R.id.server_name, namePart).performClick();
        Intent open = Screen.waitForStarted(activity, DirectoryActivity.class.getName());
        DirectoryActivity directory = Robolectric.buildActivity(DirectoryActivity.class, open).setup().get();
        Dialog before = ShadowDialog.getLatestDialog();
        for (String title : new String[] {folder, file}) {
            waitFor(() -> row(directory.findViewById(R.id.directory_items), R.id.directory_item_name, title) != null);
            row(directory.findViewById(R.id.directory_items), R.id.directory_item_name, title).performClick();
        }
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
        Intent play = Screen.waitForStarted(directory, Intent.ACTION_VIEW);
        assertStreams(play.getDataString(), fileBytes);
    }

    private static View row(RecyclerView list, int textId, String title) {
        List<String> names = new ArrayList<>();
        List<View> rows = rows(list, textId, names);
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).contains(title)) {
                return rows.get(i);
            }
        }
        return null;
    }

    /**
     * Fetches the app's address for the file over loopback with a Range of bytes 4-11, as a cast
     * device would, and checks the bytes are the file's.
     */
    private static void assertStreams(String address, byte[] fileBytes) throws Exception {
        URL url = new URL(address);
        assertTrue(address, url.getPath().startsWith("/gen/") && url.getQuery().contains("serverID="));
        URL loopback = new URL("http", "127.0.0.1", url.getPort(), url.getFile());
        HttpURLConnection connection = (HttpURLConnection) loopback.openConnection();
        connection.setRequestProperty("Range", "bytes=4-11");
        assertEquals(206, connection.getResponseCode());
        assertEquals("bytes 4-11/" + fileBytes.length, connection.getHeaderField("Content-Range"));
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(fileBytes, 4, 12), in.readAllBytes());
        }
    }
}
