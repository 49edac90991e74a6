/*
 * Tests M3U playlists served over HTTP. Before each test the app starts and a LocalHttpServer
 * serves the temporary folder, logging each requested path and answering 404 for anything that
 * isn't a file. The folder holds tv/list.m3u, the stream live/news.ts and two PNG logos. The tests
 * add the playlist through the server list's M3U form, by address or with the file chooser, or
 * build an M3uServer directly, then browse, play, or read a range. openForm and test drive the
 * form; the class hooks keep the app off the outside network and set the JKS trust store type for
 * the whole class.
 */
package com.garvelin.cast.dcasu.m3u;

import static com.garvelin.cast.dcasu.Screen.idle;
import static com.garvelin.cast.dcasu.Screen.openServer;
import static com.garvelin.cast.dcasu.Screen.playHere;
import static com.garvelin.cast.dcasu.Screen.waitFor;
import static com.garvelin.cast.dcasu.Screen.waitForRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.ui.DCastApplication;
import com.garvelin.cast.dcasu.ui.DirectoryActivity;
import com.garvelin.cast.dcasu.ui.ServerListActivity;
import com.garvelin.standin.LocalHttpServer;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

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
import org.robolectric.shadows.ShadowDialog;

/** Playlists and their streams served over HTTP on 127.0.0.1, added from the server list. */
@RunWith(RobolectricTestRunner.class)
public class M3uServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sixteen bytes served as the stream; offsets 10 to 13 read "abcd".
     */
    private final byte[] stream = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    /**
     * Appended by the server's handler and read by the test's waits; a copy-on-write list lets
     * both touch it without locking.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private LocalHttpServer web;
    /**
     * Set once the server has started; playlist embeds it, so entries point back at this server.
     */
    private String base;
    private DCastApplication app;

    @BeforeClass
    public static void offline() {
        AppUnderTest.noOutsideNetwork();
        // The app puts SpongyCastle first, whose PKCS12 store can't read the JDK's password-less
        // cacerts, which OkHttp's TLS set-up loads even for plain http.
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    @AfterClass
    public static void leave() throws Exception {
        // Undoes the property set before the tests, once all of them have run.
        System.clearProperty("javax.net.ssl.trustStoreType");
        AppUnderTest.leave();
    }

    @Before
    public void serve() throws IOException {
        // The app is started before the server and the files are set up.
        app = AppUnderTest.start();
        web = new LocalHttpServer(folder.getRoot()) {
            @Override
            protected void handle(HttpExchange exchange) throws IOException {
                // The path is recorded before the lookup, so requests that get 404 are logged too.
                requested.add(exchange.getRequestURI().getPath());
                File file = fileAt(exchange.getRequestURI().getPath());
                // A path that fileAt can't map, or that names a directory, gets an empty 404.
                if (file == null || !file.isFile()) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    sendFile(exchange, file, mimeType(file.getName()));
                }
            }
        };
        web.start();
        // Must be set before playlist is called just below, since playlist reads it.
        base = web.getBaseUrl();
        write(new File(folder.getRoot(), "tv/list.m3u"), playlist());
        write(new File(folder.getRoot(), "live/news.ts"), stream);
        // One logo at the server root for the absolute tvg-logo, one beside the list for the
        // relative one.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(folder.newFolder("logos"), "sport.png"));
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(folder.getRoot(), "tv/logo.png"));
    }

    @After
    public void stop() {
        web.stop();
    }

    /** A group line between an entry and its address, a logo beside the list and one at the server's root. */
    private byte[] playlist() {
        // Two entries: the first has a relative logo and an #EXTGRP line between its #EXTINF and
        // its address; the second's title is wrapped in [COLOR] tags, yet the tests expect a row
        // named just "Sport".
        return ("#EXTM3U\n#EXTINF:-1 tvg-name=\"News\" tvg-logo=\"logo.png\",News HD\n#EXTGRP:Info\n" + base + "/live/news.ts\n"
                + "#EXTINF:-1 tvg-logo=\"/logos/sport.png\",[COLOR red]Sport[/COLOR]\n" + base + "/live/sport.ts\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // Parent folders such as tv, live and Downloads are created first, since Files.write
        // doesn't create them.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** The server list, its add button and the M3U form. */
    private ServerListActivity openForm() {
        // Built from the app's launch intent; idling after each step lets the next dialog appear
        // before it is read.
        ServerListActivity screen = Robolectric.buildActivity(ServerListActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        idle();
        screen.findViewById(R.id.add_server_fab).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_m3u).performClick();
        idle();
        return screen;
    }

    /** Runs the form's Test and waits for its result line. */
    private static TextView test(Dialog form) throws Exception {
        // The result line becomes visible when the test finishes; waitFor polls for that and the
        // caller checks its text.
        form.findViewById(R.id.test_server).performClick();
        TextView result = form.findViewById(R.id.test_server_result_text);
        waitFor(() -> result.getVisibility() == View.VISIBLE);
        return result;
    }

    @Test
    public void playlistAddedByAddressListsItsEntriesWithLogosAndPlaysOne() throws Exception {
        ServerListActivity screen = openForm();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.server_address)).setText(base + "/tv/list.m3u");
        ((EditText) form.findViewById(R.id.server_title)).setText("TV");
        // The form's test fetches the playlist over HTTP before the positive button saves the
        // server.
        assertEquals(app.getString(R.string.server_test_success_message), test(form).getText().toString());
        ((MaterialDialog) form).getActionButton(DialogAction.POSITIVE).performClick();

        DirectoryActivity browse = openServer(screen, "TV");
        waitForRow(browse, R.id.directory_items, R.id.directory_item_name, "Sport");
        // The relative logo resolves against the list's folder to /tv/logo.png, the absolute one
        // against the server root to /logos/sport.png.
        waitFor(() -> requested.contains("/tv/logo.png") && requested.contains("/logos/sport.png"));
        // Playing News hands the player the entry's address from the playlist.
        assertEquals(base + "/live/news.ts", playHere(browse, "News").toString());
    }

    @Test
    public void playlistPickedWithTheFileChooserListsItsEntries() throws Exception {
        // The playlist is written to the public Downloads folder, where the chooser below is
        // expected to list it.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        write(new File(downloads, "local.m3u"), playlist());
        ServerListActivity screen = openForm();
        Dialog form = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.select_file).performClick();
        idle();
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.file_list);
        // Every chooser item is compared with local.m3u and the match is clicked.
        for (int i = 0; i < files.getCount(); i++) {
            if ("local.m3u".equals(files.getItemAtPosition(i))) {
                files.performItemClick(null, i, i);
            }
        }
        // Picking the file fills the title with its name.
        assertEquals("local.m3u", ((EditText) form.findViewById(R.id.server_title)).getText().toString());
        ((MaterialDialog) form).getActionButton(DialogAction.POSITIVE).performClick();

        DirectoryActivity browse = openServer(screen, "local.m3u");
        waitForRow(browse, R.id.directory_items, R.id.directory_item_name, "Sport");
        assertEquals(base + "/live/news.ts", playHere(browse, "News").toString());
    }

    @Test
    public void unreachablePlaylistAddressFailsTheTestWithItsReason() throws Exception {
        int closed;
        // The port is bound and released at once, so nothing listens on it and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        openForm();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.server_address)).setText("http://127.0.0.1:" + closed + "/list.m3u");
        assertEquals(app.getString(R.string.server_test_failed), test(form).getText().toString());
        TextView reason = form.findViewById(R.id.test_server_result_error_message);
        assertEquals(View.VISIBLE, reason.getVisibility());
        // The shown reason has to name the closed port.
        assertTrue(reason.getText().toString(), reason.getText().toString().contains(String.valueOf(closed)));
    }

    /** The app's own server streams an entry, found by its address, through openStream. */
    @Test
    public void findsAnEntryByItsAddressAndStreamsARange() throws Exception {
        // Built directly with the list's address, the title TV and an entry with id 1.
        M3uServer server = new M3uServer(new M3uManager(app), base + "/tv/list.m3u", "TV",
                new M3uServerEntry(1, base + "/tv/list.m3u", "TV"));
        MediaEntry entry = server.getFileByPath(base + "/live/news.ts");
        // The expected name matches tvg-name rather than the #EXTINF title "News HD".
        assertEquals("News", entry.getFileName());
        byte[] read = new byte[4];
        // Offsets 10 to 13 inclusive give the four bytes "abcd".
        try (InputStream in = server.openStream(entry, 10, 13)) {
            assertEquals(4, in.read(read));
        }
        assertArrayEquals("abcd".getBytes(StandardCharsets.US_ASCII), read);
        // An address that isn't in the playlist must throw ServerException; if the call returns
        // instead, fail ends the test.
        try {
            server.getFileByPath(base + "/live/other.ts");
            fail();
        } catch (ServerException expected) {
        }
    }
}
