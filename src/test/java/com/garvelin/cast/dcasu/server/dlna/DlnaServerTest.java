package com.garvelin.cast.dcasu.server.dlna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.Screen;
import com.garvelin.cast.dcasu.ui.DirectoryActivity;
import com.garvelin.cast.dcasu.ui.ServerListActivity;
import com.garvelin.testsupport.DlnaServerFixture;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * DLNA media servers: from the app's start, UPnP discovery finds a jupnp MediaServer on
 * this machine (searching on the loopback interface), the server list shows it, its folder and the
 * folder's video browse through ContentDirectory, and the video plays from the server's own URL.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaServerTest {
    private DlnaServerFixture host;
    private LoopbackUpnpService upnp;

    /** The app's UPnP service, its stack kept to the loopback interface. */
    public static class LoopbackUpnpService extends AndroidUpnpServiceImpl {
        @Override
        protected UpnpServiceConfiguration createConfiguration() {
            return new AndroidUpnpServiceConfiguration() {
                @Override
                protected NetworkAddressFactory createNetworkAddressFactory(int streamPort, int responsePort) {
                    return new DlnaServerFixture.LoopbackAddresses(streamPort, responsePort);
                }
            };
        }
    }

    @BeforeClass
    public static void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
    }

    @AfterClass
    public static void leave() throws Exception {
        AppUnderTest.leave();
    }

    @Before
    public void startAppThenHost() throws Exception {
        // Created before the app's start work, which binds it. The host comes after: the DLNA
        // manager hears of devices the stack finds once it is bound, not of those found before.
        upnp = Robolectric.buildService(LoopbackUpnpService.class).get();
        upnp.onCreate();
        AppUnderTest.start(upnp.onBind(null));
        host = DlnaServerFixture.start();
    }

    @After
    public void stopHost() {
        upnp.onDestroy();
        host.stop();
    }

    @Test
    public void foundServerBrowsesToItsVideoWhichPlaysFromItsUrl() throws Exception {
        DirectoryActivity activity = openServer();
        Screen.waitForRow(activity, R.id.directory_items, R.id.directory_item_name, host.getFolder()).performClick();
        // clip.mp4, under the title the app makes of its name
        Uri play = Screen.playHere(activity, "clip");
        HttpURLConnection connection = (HttpURLConnection) new URL(play.toString()).openConnection();
        connection.setRequestProperty("Range", "bytes=4-11");
        assertEquals(206, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(host.getFileBytes(), 4, 12), in.readAllBytes());
        }
    }

    @Test
    public void folderBrowsedOneItemPerPageListsEveryItem() throws Exception {
        host.addFile("extra.mp4");
        host.setPageSize(1);
        DirectoryActivity activity = openServer();
        Screen.waitForRow(activity, R.id.directory_items, R.id.directory_item_name, host.getFolder()).performClick();
        Screen.waitForRow(activity, R.id.directory_items, R.id.directory_item_name, "clip");
        Screen.waitForRow(activity, R.id.directory_items, R.id.directory_item_name, "extra");
    }

    @Test
    public void folderGoneFromTheServerShowsTheBrowseError() throws Exception {
        DirectoryActivity activity = openServer();
        View folder = Screen.waitForRow(activity, R.id.directory_items, R.id.directory_item_name, host.getFolder());
        host.removeFolder();
        folder.performClick();
        Dialog[] error = new Dialog[1];
        Screen.waitFor(() -> (error[0] = ShadowDialog.getLatestDialog()) != null && error[0].isShowing());
        String message = ((TextView) error[0].findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith(activity.getString(R.string.browse_failure_dialog_message_start, ""))
                && message.contains("ObjectID is invalid"));
    }

    /** Starts the first screen, waits for the media server's card and opens it. */
    private DirectoryActivity openServer() throws Exception {
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        Screen.waitForRow(list, R.id.server_list, R.id.server_name, host.getFriendlyName()).performClick();
        Intent open = Screen.waitForStarted(list, DirectoryActivity.class.getName());
        return Robolectric.buildActivity(DirectoryActivity.class, open).setup().get();
    }
}
