/*
 * Drives the server list screen to check each card's popup menu and the toolbar's show-hidden
 * toggle against what AppDatabase stores. Servers are saved straight into the database before the
 * activity is built. The helpers then poll: registered waits until a protocol manager lists the
 * server, card waits until the list lays out its row, and click fires a popup item through the
 * listener the shadow popup holds. Hiding adds the server's id to getVisibleServerIds and unhiding
 * removes it, so the tests read hidden state from that set. Setup and teardown run once for the
 * whole class, so the trust-store property stays set across every test.
 */
package com.garvelin.cast.dcasu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.c.local.LocalFileServer;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerRegistry;
import com.garvelin.cast.dcasu.server.webdav.WebDavServerEntry;

import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The server card menu and the server list's "show hidden" toggle: a server found on the
 * device can be hidden but neither removed nor edited; a saved server is hidden, stays hidden
 * after the app starts again, shows with "show hidden", is unhidden and removed. Editing
 * opens the form filled with the saved values and replaces the saved server with the changed one.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerMenuTest {

    private static final String DAV = "http://bob@127.0.0.1:8080/dav";

    @BeforeClass
    public static void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
        // The app puts SpongyCastle first, whose PKCS12 store can't read the JDK's password-less
        // cacerts, which the WebDAV server's OkHttp client loads when it is made.
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    @AfterClass
    public static void leave() throws Exception {
        // Cleared so that later test classes in the same JVM do not inherit the JKS store type.
        System.clearProperty("javax.net.ssl.trustStoreType");
        AppUnderTest.leave();
    }

    @Test
    public void localFilesCanOnlyBeHidden() throws Exception {
        DCastApplication app = AppUnderTest.start();
        ServerListActivity activity = serverList();
        Menu menu = menu(card(activity, app.getString(R.string.local_files_protocol_name))).getMenu();
        assertFalse(menu.findItem(R.id.remove_server).isVisible());
        assertFalse(menu.findItem(R.id.edit_server).isVisible());
        click(menu.findItem(R.id.hide_server));
        // The id is read with false, the same argument the saved-server test uses, and the hide
        // must have put exactly this id into the set.
        String id = LocalFileServer.getInstance().getUniqueId(false);
        assertTrue(AppDatabase.getVisibleServerIds().contains(id));
        // Removes the record the hide wrote, so the local files card is not left hidden for later
        // tests.
        AppDatabase.removeServerVisibility(id);
    }

    @Test
    public void savedServerHiddenAcrossAStartShownUnhiddenAndRemoved() throws Exception {
        DCastApplication app = AppUnderTest.start();
        AppDatabase.saveWebDavServer("127.0.0.1", 8080, "/dav", "bob", "pw", false);
        ServerListActivity activity = serverList();
        click(menu(card(activity, DAV)).getMenu().findItem(R.id.hide_server));
        // Uses shown rather than card, because card keeps polling and fails when the row is
        // absent, while shown returns null at once.
        assertNull(shown(activity, DAV));

        // After the restart, registered waits until the manager has loaded the saved server again;
        // without that wait, a missing card could simply mean the server was not loaded yet,
        // rather than that it stayed hidden.
        app = AppUnderTest.restart();
        activity = serverList();
        String id = registered(DAV).getUniqueId(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown(activity, DAV));
        assertTrue(AppDatabase.getVisibleServerIds().contains(id));

        Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(app.getString(R.string.show_hidden_servers), options.findItem(R.id.show_hidden).getTitle());
        // The toggle swaps its own title to the hide-hidden text, and the hidden card then shows
        // with its hide item titled as unhide.
        options.performIdentifierAction(R.id.show_hidden, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.hide_hidden_servers), options.findItem(R.id.show_hidden).getTitle());
        MenuItem unhide = menu(card(activity, DAV)).getMenu().findItem(R.id.hide_server);
        assertEquals(app.getString(R.string.unhide_server), unhide.getTitle());
        click(unhide);
        assertFalse(AppDatabase.getVisibleServerIds().contains(id));
        // Toggles hidden servers off again; the server is no longer hidden, so its card still
        // shows for the remove step.
        options.performIdentifierAction(R.id.show_hidden, 0);

        click(menu(card(activity, DAV)).getMenu().findItem(R.id.remove_server));
        assertNull(shown(activity, DAV));
        // Removal deletes the saved entry as well as the card.
        assertTrue(AppDatabase.getWebDavServers().isEmpty());
    }

    @Test
    public void editOpensTheSavedValuesAndReplacesTheServer() throws Exception {
        AppUnderTest.start();
        AppDatabase.saveWebDavServer("127.0.0.1", 8080, "/dav", "bob", "pw", true);
        // The true flag in the save above makes the shown name https.
        String saved = "https://bob@127.0.0.1:8080/dav";
        ServerListActivity activity = serverList();
        click(menu(card(activity, saved)).getMenu().findItem(R.id.edit_server));

        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("127.0.0.1", text(form, R.id.server_address));
        assertEquals("8080", text(form, R.id.server_port));
        assertEquals("/dav", text(form, R.id.server_path));
        assertEquals("bob", text(form, R.id.server_username));
        assertEquals("pw", text(form, R.id.server_password));
        assertTrue(((CheckBox) form.findViewById(R.id.first_checkbox)).isChecked());
        ((EditText) form.findViewById(R.id.server_port)).setText("8443");
        // button1 is the dialog's positive button, which saves the form.
        form.findViewById(android.R.id.button1).performClick();

        List<WebDavServerEntry> servers = AppDatabase.getWebDavServers();
        // A single entry shows that the edit replaced the saved server rather than adding a second
        // one.
        assertEquals(1, servers.size());
        assertEquals(8443, servers.get(0).getPort());
        assertEquals("/dav", servers.get(0).getPath());
        assertEquals("pw", servers.get(0).getPassword());
        assertNotNull(card(activity, "https://bob@127.0.0.1:8443/dav"));
        assertNull(shown(activity, saved));
    }

    private static ServerListActivity serverList() {
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Dialog form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /** The server of that name once its manager has registered it. */
    private static Server2 registered(String name) throws InterruptedException {
        // Makes up to 100 tries; each sleeps 50 ms of real time for background work and advances
        // the main looper's clock by 100 ms, so the wait ends after about 5 seconds of sleeping
        // with an AssertionError.
        for (int tries = 0; tries < 100; tries++) {
            for (ProtocolManagerBase manager : ServerRegistry.getInstance().getManagers()) {
                for (Server2 server : manager.getServers()) {
                    if (name.equals(server.getDisplayName2())) {
                        return server;
                    }
                }
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("not registered: " + name);
    }

    /** The card of that server, once the list shows it. */
    private static View card(ServerListActivity activity, String name) throws InterruptedException {
        for (int tries = 0; tries < 100; tries++) {
            View card = shown(activity, name);
            if (card != null) {
                return card;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("no card " + name);
    }

    /** The card of that server in the list as laid out now, or null. */
    private static View shown(ServerListActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.server_list);
        // RecyclerView creates its child rows only during layout, so the list is measured and laid
        // out at 480 by 2000 on every call before its children are read; rows that fall below that
        // height are not found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shownName = list.getChildAt(i).findViewById(R.id.server_name_middle);
            // contentEquals compares against any CharSequence, so styled text in the name view
            // still matches a plain string.
            if (shownName != null && name.contentEquals(shownName.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static PopupMenu menu(View card) {
        // Tapping the card's menu button shows its popup, and the shadow records it as the latest
        // popup.
        card.findViewById(R.id.server_list_item_menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void click(MenuItem item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Uses the latest popup's listener whatever menu the item came from, so the card's menu
        // must be opened just before; idling afterwards lets the list update that the choice posts
        // take effect.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
