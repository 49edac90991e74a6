/*
 * Saves an M3U list hosted by the origin, waits for the M3U manager to list it, opens it in a
 * DirectoryActivity and drives the item menu of its "News" entry, which points at the origin's
 * /vod/media.m3u8. The same popup's listener is called twice. Routing through the phone must give
 * the Roku a /proxy/ URL, and converting must then replace it with an /m3u8tots/ URL.
 */
package com.garvelin.cast.dcasu.stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.m3u.M3uManager;
import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerRegistry;
import com.garvelin.cast.dcasu.ui.DirectoryActivity;
import com.garvelin.cast.util.connectsdkhelper.control.DeviceType;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * A stream listed by an M3U list offers, in its item menu, to play routing through the phone
 * (the device plays it through /proxy/) and to convert it (the device plays it as a live
 * /m3u8tots/ stream).
 */
@RunWith(RobolectricTestRunner.class)
public class ItemMenuTest extends WebStreamCase {
    public ItemMenuTest() {
        super(DeviceType.Roku, "Den Roku");
    }

    @Test
    public void itemMenuPlaysTheListedStreamThroughThePhoneOrConverted() throws Exception {
        AppDatabase.saveM3uServer(origin.base + "/tv/list.m3u", "TV");
        ServerRegistry.getInstance().refreshManager(M3uManager.class);
        // One-element arrays let the polling lambdas hand back what they find; the last server of
        // any M3uManager wins.
        Server2[] tv = new Server2[1];
        casting.waitFor(() -> {
            for (ProtocolManagerBase manager : ServerRegistry.getInstance().getManagers()) {
                // The server list is copied before the loop, as the app may be filling it while
                // the test polls.
                for (Server2 server : new ArrayList<>(manager.getServers())) {
                    tv[0] = manager instanceof M3uManager ? server : tv[0];
                }
            }
            return tv[0] != null;
        });
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class,
                new Intent(casting.app, DirectoryActivity.class)
                        .putExtra("server_unique_id", tv[0].getUniqueId(false))
                        .putExtra("use_saved_location", false)).setup().get();
        RecyclerView list = activity.findViewById(R.id.directory_items);
        View[] news = new View[1];
        casting.waitFor(() -> {
            // The RecyclerView gets child rows only once it is measured and laid out. Each poll
            // therefore lays it out at 480 by 2000 pixels before searching for the row titled
            // "News", the name given by the list's #EXTINF line.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.directory_item_name);
                news[0] = title != null && "News".contentEquals(title.getText()) ? list.getChildAt(i) : news[0];
            }
            return news[0] != null;
        });
        news[0].findViewById(R.id.directory_item_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.play_routing_through_phone));

        // Any read is enough here, because only the URL the device was given is checked.
        String url = casting.received(() -> true).keySet().iterator().next();
        assertTrue(url, url.matches("http://[0-9.]+:\\d+/proxy/\\w{8}/vod/media.m3u8"));

        // The popup is not reopened; its listener is invoked again, this time with the convert
        // item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.convert_to_ts));
        // Waits until the proxy URL has left the device's record and a new one has been read, so
        // the first key is then the converted stream.
        casting.waitFor(() -> !casting.device().getReceived().containsKey(url) && casting.device().getReceived().size() > 0);
        String converted = casting.device().getReceived().keySet().iterator().next();
        assertTrue(converted, converted.matches("http://[0-9.]+:\\d+/m3u8tots/\\w{8}/stream.ts\\?l=true"));
    }
}
