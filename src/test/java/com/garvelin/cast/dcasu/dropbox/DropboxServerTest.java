package com.garvelin.cast.dcasu.dropbox;

import static com.garvelin.cast.dcasu.Screen.idle;
import static com.garvelin.cast.dcasu.Screen.openServer;
import static com.garvelin.cast.dcasu.Screen.playHere;
import static com.garvelin.cast.dcasu.Screen.row;
import static com.garvelin.cast.dcasu.Screen.waitFor;
import static com.garvelin.cast.dcasu.Screen.waitForRow;
import static com.garvelin.cast.dcasu.Screen.waitForStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.garvelin.android.utils.crypto.CryptoUtils;
import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.playback.ApiKeys;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.ui.DirectoryActivity;
import com.garvelin.cast.dcasu.ui.ServerListActivity;
import com.garvelin.standin.DropboxHostSetting;
import com.garvelin.standin.DropboxStandIn;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Dropbox with the SDK pointed at the Dropbox stand-in on 127.0.0.1 through the dropbox.host
 * setting; the stand-in's sign-in page hands the SDK's AuthActivity its token.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DropboxStandIn dropbox;
    private final byte[] content = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @BeforeClass
    public static void offline() {
        AppUnderTest.noOutsideNetwork();
        // The app puts SpongyCastle first, whose PKCS12 store can't read the JDK's password-less
        // cacerts, which OkHttp's TLS set-up loads even for plain http.
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    @AfterClass
    public static void leave() throws Exception {
        System.clearProperty("javax.net.ssl.trustStoreType");
        AppUnderTest.leave();
    }

    @Before
    public void startStandIn() throws Exception {
        File movies = folder.newFolder("Movies");
        Files.write(new File(movies, "Holiday.Movie.2019.mp4").toPath(), content);
        dropbox = new DropboxStandIn(folder.getRoot(), "stand-in-token", "Stand In", "stand.in@example.org");
        dropbox.start();
        System.setProperty(DropboxHostSetting.PROPERTY, dropbox.getHost());
        AppUnderTest.start();
    }

    @After
    public void stopStandIn() {
        System.clearProperty(DropboxHostSetting.PROPERTY);
        dropbox.stop();
    }

    /**
     * From the server list's add button to the SDK's sign-in and back: the account is listed, its
     * root and folder browse, a file plays from its temporary link (which serves a Range), and
     * removing the account from its card's menu revokes the token and takes it off the list.
     */
    @Test
    public void linkedAccountBrowsesPlaysAndIsRemovedFromTheList() throws Exception {
        ServerListActivity screen = signIn();
        DirectoryActivity browse = openServer(screen, "Stand In");
        waitForRow(browse, R.id.directory_items, R.id.directory_item_name, "Movies").performClick();
        Uri played = playHere(browse, "Holiday Movie");
        assertTrue(played.toString(), played.toString().startsWith(dropbox.getBaseUrl() + "/tmp/"));
        HttpURLConnection get = (HttpURLConnection) new URL(played.toString()).openConnection();
        get.setRequestProperty("Range", "bytes=10-13");
        assertEquals(206, get.getResponseCode());
        try (InputStream in = get.getInputStream()) {
            assertArrayEquals("abcd".getBytes(StandardCharsets.US_ASCII), in.readAllBytes());
        }

        waitForRow(screen, R.id.server_list, R.id.server_name_middle, "Stand In")
                .findViewById(R.id.server_list_item_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.remove_server));
        waitFor(() -> dropbox.isRevoked() && row(screen.findViewById(R.id.server_list), R.id.server_name_middle, "Stand In") == null);
    }

    @Test
    public void aFolderLongerThanOnePageListsEveryFile() throws Exception {
        Files.write(new File(folder.getRoot(), "Movies/Second.Movie.2020.mp4").toPath(), content);
        dropbox.setPageSize(1);
        DirectoryActivity browse = openServer(signIn(), "Stand In");
        waitForRow(browse, R.id.directory_items, R.id.directory_item_name, "Movies").performClick();
        waitForRow(browse, R.id.directory_items, R.id.directory_item_name, "Holiday Movie");
        waitForRow(browse, R.id.directory_items, R.id.directory_item_name, "Second Movie");
    }

    @Test
    public void aTokenRevokedElsewhereFailsTheBrowsingWithTheAppsError() throws Exception {
        ServerListActivity screen = signIn();
        dropbox.revoke();
        DirectoryActivity browse = openServer(screen, "Stand In");
        String message = browse.getString(R.string.browse_failure_dialog_message_start, "");
        waitFor(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            TextView text = shown == null ? null : shown.findViewById(android.R.id.message);
            return text != null && shown.isShowing() && text.getText().toString().startsWith(message)
                    && text.getText().toString().contains("invalid_access_token");
        });
    }

    /** The download route, which the app's own server streams from. */
    @Test
    public void readsAFileAndARangeOfIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("dbx", Context.MODE_PRIVATE).edit()
                .putString("app.dropbox.tk", CryptoUtils.encrypt(ApiKeys.secretKey, ApiKeys.keyBytes, "stand-in-token"))
                .commit();
        DropboxServer.createClient(context, true);
        DropboxServer server = new DropboxServer(context, new DropboxManager(context), new DropboxAccount(context));
        MediaEntry file = server.getFileByPath("/Movies/Holiday.Movie.2019.mp4");
        assertEquals(content.length, file.getSize());
        byte[] read = new byte[4];
        try (InputStream in = server.openStream(file, 10, 13)) {
            assertEquals(4, in.read(read));
        }
        assertArrayEquals("abcd".getBytes(StandardCharsets.US_ASCII), read);
    }

    /**
     * Add, Dropbox: the SDK's AuthActivity opens the sign-in page, whose redirect back to the app
     * carries the token; the server list, resumed, finishes the sign-in and lists the account.
     */
    private ServerListActivity signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The SDK first checks that an activity of the app takes the db-KEY scheme. The manifest
        // can't name it while the key stays encoded, so this device's package manager is told, with
        // the key as the app hands it to the SDK.
        IntentFilter scheme = new IntentFilter(Intent.ACTION_VIEW);
        scheme.addCategory(Intent.CATEGORY_DEFAULT);
        scheme.addCategory(Intent.CATEGORY_BROWSABLE);
        scheme.addDataScheme("db-" + ApiKeys.getApiKey());
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(app, AuthActivity.class), scheme);

        ActivityController<ServerListActivity> screen = Robolectric.buildActivity(ServerListActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle();
        screen.get().findViewById(R.id.add_server_fab).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_dropbox).performClick();
        Intent auth = waitForStarted(screen.get(), AuthActivity.class.getName());
        screen.pause();
        ActivityController<AuthActivity> signIn = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        Intent page = waitForStarted(signIn.get(), Intent.ACTION_VIEW);
        signIn.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(dropbox.authorize(page.getDataString()))));
        assertTrue(signIn.get().isFinishing());
        screen.resume();
        waitForRow(screen.get(), R.id.server_list, R.id.server_name_middle, "Stand In");
        return screen.get();
    }
}
