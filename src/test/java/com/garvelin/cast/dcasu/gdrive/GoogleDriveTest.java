/*
 * Drives the app's Google Drive support end to end. Each test first calls start, which launches
 * the app, serves a temporary folder holding Movies/clip.mp4 through DriveStandIn, points the
 * Drive client at it through the DriveRootSetting property, and gives the device an account, a
 * token service and the GET_ACCOUNTS permission from GoogleSignInStandIn. The account is then
 * added either through the server list's UI or through AppDatabase and browseAccount. Folder
 * contents are observed through the registry listener that listedFolder registers. stopDrive
 * clears the property and stops the drive after each test, so every test must have called start,
 * which all four do. The PlayServicesInstalled shadow makes Play services report as available.
 */
package com.garvelin.cast.dcasu.gdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.Screen;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.server.DirectoryInfo;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.ProtocolManagerBase;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerEntry;
import com.garvelin.cast.dcasu.server.ServerListener;
import com.garvelin.cast.dcasu.server.ServerRegistry;
import com.garvelin.cast.dcasu.ui.DCastApplication;
import com.garvelin.cast.dcasu.ui.DirectoryActivity;
import com.garvelin.cast.dcasu.ui.ServerListActivity;
import com.garvelin.standin.DriveRootSetting;
import com.garvelin.standin.DriveStandIn;
import com.garvelin.standin.GoogleSignInStandIn;
import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Google Drive on a phone: the Drive client talks to the Drive stand-in through the
 * gdrive.root setting; the device's Google account, its picker and its token come from the sign-in
 * stand-in, and the device has Google Play services. Removing the account from its card takes
 * it off the server list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleDriveTest.PlayServicesInstalled.class)
public class GoogleDriveTest {
    private static final String ACCOUNT = "viewer@example.org";
    /**
     * The token the device hands out; start(TOKEN) makes the drive accept it, while the
     * revoked-token test starts the drive with another token so this one is refused.
     */
    private static final String TOKEN = "ya29.stand-in-token";

    /** Google Play services is installed and up to date on the device. */
    @Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight", isInAndroidSdk = false)
    public static class PlayServicesInstalled {
        /**
         * Replaces the Play services check, returning SUCCESS whatever minApkVersion is asked for.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * A new folder for each test serves as the drive's root; start creates Movies in it, so start
     * can run only once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sixteen bytes; the Range requests for bytes 10-13 cover four bytes, the "abcd" compared
     * below.
     */
    private final byte[] content = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    /**
     * Set by start and stopped by stopDrive after each test.
     */
    private DriveStandIn drive;

    @BeforeClass
    public static void offline() {
        AppUnderTest.noOutsideNetwork();
    }

    @AfterClass
    public static void leave() throws Exception {
        AppUnderTest.leave();
    }

    @After
    public void stopDrive() {
        // The property is cleared so the next test doesn't reach this test's root URL after the
        // drive stops.
        System.clearProperty(DriveRootSetting.PROPERTY);
        drive.stop();
    }

    /** The app, a drive holding Movies/clip.mp4 that takes driveToken, and the signed-in device. */
    private DCastApplication start(String driveToken) throws Exception {
        DCastApplication app = AppUnderTest.start();
        File movies = folder.newFolder("Movies");
        Files.write(new File(movies, "clip.mp4").toPath(), content);
        drive = new DriveStandIn(folder.getRoot(), driveToken);
        drive.start();
        System.setProperty(DriveRootSetting.PROPERTY, drive.getRootUrl());
        GoogleSignInStandIn signIn = new GoogleSignInStandIn();
        // The account and its token are added to the app, the token service intent is bound to the
        // same GoogleSignInStandIn, and GET_ACCOUNTS is granted.
        signIn.addAccount(app, ACCOUNT, TOKEN);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                GoogleSignInStandIn.serviceIntent(), GoogleSignInStandIn.TOKEN_SERVICE, signIn);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        return app;
    }

    @Test
    public void pickedAccountIsListedBrowsedAndStreamsAFile() throws Exception {
        start(TOKEN);
        ServerListActivity servers = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // The main looper is idled so the list, and then the add dialog, are on screen before each
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        servers.findViewById(R.id.add_server_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_gdrive).performClick();

        // Past the permission requests, to the account picker's request (1000).
        ShadowActivity.IntentForResult picker;
        // Started-for-result intents are drained until request code 1000 turns up; an empty queue
        // ends the loop with null, which the assertion after the loop catches.
        do {
            picker = shadowOf(servers).getNextStartedActivityForResult();
        } while (picker != null && picker.requestCode != 1000);
        assertNotNull("no account picker", picker);
        // Feeding ACCOUNT back as the picker's result makes the app save the account and show its
        // card.
        shadowOf(servers).receiveResult(picker.intent, Activity.RESULT_OK, GoogleSignInStandIn.pickerResult(ACCOUNT));
        View card = Screen.waitForRow(servers, R.id.server_list, R.id.server_name_middle, ACCOUNT);
        assertEquals(1, AppDatabase.getGDriveAccounts().size());

        card.performClick();
        // The activity is built from the intent that the card click started, with
        // use_saved_location set false as browseAccount does.
        DirectoryActivity screen = Robolectric.buildActivity(DirectoryActivity.class,
                shadowOf(servers).getNextStartedActivity().putExtra("use_saved_location", false)).setup().get();
        // The listener is registered before the click so the Movies listing can't be missed.
        AtomicReference<List<ServerEntry>> listed = listedFolder("Movies");
        Screen.waitForRow(screen, R.id.directory_items, R.id.directory_item_name, "Movies").performClick();
        Screen.waitFor(() -> listed.get() != null);

        // Movies holds only clip.mp4 here, so the first entry is that file.
        MediaEntry clip = (MediaEntry) listed.get().get(0);
        assertEquals(content.length, clip.getSize());
        // The app asks for the URL off the main thread, where a fresh token may be fetched.
        String url = DCastApplication.executor.submit(clip::getPlaybackUrl).get();
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        get.setRequestProperty("Range", "bytes=10-13");
        // 206 shows the range was honoured; bytes 10 to 13 inclusive are four bytes.
        assertEquals(206, get.getResponseCode());
        try (InputStream in = get.getInputStream()) {
            assertArrayEquals("abcd".getBytes(StandardCharsets.US_ASCII), in.readAllBytes());
        }
    }

    @Test
    public void folderOfMoreThanOnePageListsEveryFileAndAFileFoundByIdHasItsParentAndSize() throws Exception {
        DCastApplication app = start(TOKEN);
        // The stand-in, like Drive, answers 100 files to a page.
        for (int i = 0; i < 100; i++) {
            Files.write(new File(folder.getRoot(), "Movies/extra" + i + ".mp4").toPath(), content);
        }
        DirectoryActivity screen = browseAccount(app);
        AtomicReference<List<ServerEntry>> listed = listedFolder("Movies");
        Screen.waitForRow(screen, R.id.directory_items, R.id.directory_item_name, "Movies").performClick();
        Screen.waitFor(() -> listed.get() != null);
        assertEquals(101, listed.get().size());

        // getFileByPath is handed this entry's id, not a path.
        String id = listed.get().get(0).getId();
        Server2 account = ServerRegistry.getInstance().findServer("gdrive://" + ACCOUNT);
        // Run on the app's executor, like the URL fetch above; get blocks until the lookup ends
        // and rethrows its failure.
        MediaEntry found = DCastApplication.executor.submit(() -> account.getFileByPath(id)).get();
        assertEquals(content.length, found.getSize());
        assertEquals("Movies", found.getParent().getTitle());
    }

    @Test
    public void revokedTokenShowsTheBrowseError() throws Exception {
        // The drive takes only a newer token: the one the device holds was revoked.
        DCastApplication app = start("a-newer-token");
        browseAccount(app);
        // Any dialog ends the wait; its title and the 401 status are checked in the collected
        // text.
        Screen.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The title and message sit in different views, so every TextView in the window is
        // gathered.
        String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains(app.getString(R.string.browse_failure_dialog_title)) && shown.contains("401"));
    }

    /** Adds the account, waits for its server and opens it on a browse screen, as its card does. */
    private static DirectoryActivity browseAccount(DCastApplication app) throws Exception {
        AppDatabase.addGDriveAccount(ACCOUNT);
        // Refreshing the manager makes the registry pick up the account just added to the
        // database.
        ServerRegistry.getInstance().refreshManager(GoogleDriveProtocolManager.class);
        Server2[] account = new Server2[1];
        // The lambda stores the found server in a one-slot array, since a local it captures can't
        // be reassigned.
        Screen.waitFor(() -> (account[0] = ServerRegistry.getInstance().findServer("gdrive://" + ACCOUNT)) != null);
        // The server's unique id, taken with false, is passed the way a card click passes it.
        return Robolectric.buildActivity(DirectoryActivity.class, new Intent(app, DirectoryActivity.class)
                .putExtra("server_unique_id", account[0].getUniqueId(false))
                .putExtra("use_saved_location", false)).setup().get();
    }

    @Test
    public void removedAccountLeavesTheServerList() throws Exception {
        start(TOKEN);
        // Added before the list is built so its card is there.
        AppDatabase.addGDriveAccount(ACCOUNT);
        ServerListActivity servers = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        RecyclerView list = servers.findViewById(R.id.server_list);
        Screen.waitForRow(servers, R.id.server_list, R.id.server_name_middle, ACCOUNT).findViewById(R.id.server_list_item_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calling the popup's listener with the remove item does what tapping that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.remove_server));

        Screen.waitFor(() -> ServerRegistry.getInstance().findServer("gdrive://" + ACCOUNT) == null);
        // Idling after the registry drops the server lets the RecyclerView rebind before the row
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Screen.row(list, R.id.server_name_middle, ACCOUNT));
        // Removal deletes the saved account as well as the listed server.
        assertTrue(AppDatabase.getGDriveAccounts().isEmpty());
    }

    /** Records the next listing of the named folder. */
    private static AtomicReference<List<ServerEntry>> listedFolder(final String name) {
        // Set from the listener and read by the test's polling through waitFor.
        final AtomicReference<List<ServerEntry>> listed = new AtomicReference<>();
        // Fires on every directory load; only a load whose title equals name is kept, and a later
        // load of the same title replaces it.
        ServerRegistry.getInstance().addListener(new ServerListener() {
            @Override
            public void onDirectoryLoaded(Server2 server, DirectoryInfo directory, List<ServerEntry> files) {
                if (name.equals(directory.getTitle())) {
                    listed.set(files);
                }
            }

            // Errors and registry changes are ignored; a failed load leaves the reference null and
            // the wait runs out.
            @Override
            public void onDirectoryError(Server2 server, String errorMessage) {
            }

            @Override
            public void onServerRegistryChanged(ProtocolManagerBase manager) {
            }
        });
        return listed;
    }

    /**
     * A TextView gives its text and a newline; a ViewGroup gives its children's texts depth-first;
     * any other view gives an empty string, since the loop's condition fails at once.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
