package com.garvelin.cast.dcasu.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.c.local.LocalFileServer;
import com.garvelin.cast.dcasu.database.AppDatabase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The server card menu (J8): a server found on the device can be hidden but neither removed nor
 * edited; hiding it records its id.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerMenuTest {

    @BeforeClass
    public static void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
    }

    @AfterClass
    public static void leave() throws Exception {
        AppUnderTest.leave();
    }

    @Test
    public void localFilesCanOnlyBeHidden() {
        DCastApplication app = AppUnderTest.start();
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.server_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        String localName = app.getString(R.string.local_files_protocol_name);
        View card = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.server_name_middle);
            if (name != null && localName.contentEquals(name.getText())) {
                card = list.getChildAt(i);
            }
        }
        assertNotNull(card);
        card.findViewById(R.id.server_list_item_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        assertFalse(menu.findItem(R.id.remove_server).isVisible());
        assertFalse(menu.findItem(R.id.edit_server).isVisible());

        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.hide_server));
        String id = LocalFileServer.getInstance().getUniqueId(false);
        assertTrue(AppDatabase.getVisibleServerIds().contains(id));
        AppDatabase.removeServerVisibility(id);
    }
}
