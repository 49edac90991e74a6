/*
 * Checks folder browsing, sorting, searching, resuming and media-store listing by driving
 * ServerListActivity and DirectoryActivity under Robolectric. The inputs are real files written to
 * the emulated Download folder or registered with MediaStoreFixture, and the checks read back the
 * titles the directory list shows. Each test starts the app through AppUnderTest.start, either
 * directly or through openDownloads. waitForNames is the shared sync point: it keeps advancing the
 * main looper and laying out the list until the expected titles appear in order. This way no test
 * depends on when a listing arrives. tap clicks a row found by its shown title.
 */
package com.garvelin.cast.dcasu.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.Screen;
import com.garvelin.cast.dcasu.c.local.LocalFileServer;
import com.garvelin.cast.dcasu.server.Server2;
import com.garvelin.cast.dcasu.server.ServerRegistry;
import com.garvelin.testsupport.MediaStoreFixture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Browsing: the local files server opens on the Download folder and shows its files under
 * their parsed titles; a folder opens, its back row goes up, and refresh lists a new file.
 * Sorting: the sort button opens the sort dialog on a phone too, and sorting by size, descending, reorders the listing; the search keeps the entries whose file names
 * hold the query. The device's media store lists the folders of its videos, a folder its
 * videos, and a listed video streams from the app's /gen address. Resume: the folder open
 * when the app ended is opened again, with its way back, at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Runs once before any test in the class, so every test runs with outside network access cut
     * off from the start.
     */
    @BeforeClass
    public static void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
    }

    @AfterClass
    public static void leave() throws Exception {
        // Runs once after the last test, not after each one, so tests in this class share whatever
        // app state AppUnderTest keeps between starts.
        AppUnderTest.leave();
    }

    @Test
    public void localFilesOpenOnTheDownloadFolderAndBrowseDownUpAndAfresh() throws Exception {
        // The file inside the Kids subfolder is written before the screen opens, so the first
        // listing already holds the Kids folder next to the file that openDownloads adds.
        write("Kids/Little.Film.2018.mkv", 10);
        DirectoryActivity activity = openDownloads("Holiday.Movie.2019.mkv", 1024).get();
        // The file name Holiday.Movie.2019.mkv is listed under the parsed title "Holiday Movie",
        // so the wait is for the title, not the file name.
        List<String> names = waitForNames(activity, "Holiday Movie");
        assertTrue("listed " + names, names.contains("Kids"));
        tap(activity, "Kids");
        waitForNames(activity, "Little Film");
        // The back row's label is the back_to_title_start string filled in with the Download
        // folder's name, and tapping it goes up to Download.
        tap(activity, activity.getString(R.string.back_to_title_start, Environment.DIRECTORY_DOWNLOADS));
        names = waitForNames(activity, "Holiday Movie");
        assertTrue("back up to " + names, names.contains("Kids") && !names.contains("Little Film"));

        // This file is written after the listing is shown, so it can only appear if the refresh
        // icon makes the screen read the folder again.
        write("New.Clip.2020.mkv", 10);
        activity.findViewById(R.id.refresh_icon).performClick();
        assertTrue(waitForNames(activity, "New Clip").contains("New Clip"));
    }

    @Test
    public void theFolderLastOpenedComesBackAtTheNextStart() throws Exception {
        write("Kids/Little.Film.2018.mkv", 100);
        DirectoryActivity activity = openDownloads("Holiday.Movie.2019.mkv", 10).get();
        waitForNames(activity, "Kids");
        tap(activity, "Kids");
        List<String> shown = waitForNames(activity, "Little Film");
        // Inside a subfolder the first row is the back row, which names the parent folder.
        assertEquals(activity.getString(R.string.back_to_title_start, Environment.DIRECTORY_DOWNLOADS), shown.get(0));

        // The new ServerListActivity built after the restart is expected to start
        // DirectoryActivity by itself, on the saved folder.
        AppUnderTest.restart();
        ServerListActivity start = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // Running the queued main-looper work lets the start-up logic issue its navigation before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the started intent and does not launch it, so the
        // DirectoryActivity is built from that intent by hand.
        Intent reopened = shadowOf(start).getNextStartedActivity();
        assertEquals(DirectoryActivity.class.getName(), reopened.getComponent().getClassName());
        DirectoryActivity again = Robolectric.buildActivity(DirectoryActivity.class, reopened).setup().get();
        // The whole listing must match, back row included, so the way back up is restored along
        // with the folder.
        assertEquals(shown, waitForNames(again, "Little Film"));
    }

    @Test
    public void sortBySizeDescendingReordersTheListing() throws Exception {
        // The sizes of 10 bytes for the small clip and 5000 bytes for the large clip make size
        // order the reverse of the default listing order.
        write("Small.Clip.2001.mkv", 10);
        DirectoryActivity activity = openDownloads("Large.Clip.2002.mkv", 5000).get();
        waitForNames(activity, "Small Clip");

        activity.findViewById(R.id.sort_button).performClick();
        Dialog sort = ShadowDialog.getLatestDialog();
        assertTrue(sort.isShowing());
        sort.findViewById(R.id.sort_by_size).performClick();
        sort.findViewById(R.id.sort_descending).performClick();
        ((com.afollestad.materialdialogs.MaterialDialog) sort).getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();

        // The wait returns once Large Clip comes before Small Clip. If that never happens within
        // the tries, the assertion below reports the last listing seen.
        List<String> names = waitForNames(activity, "Large Clip", "Small Clip");
        assertTrue("sorted " + names, names.indexOf("Large Clip") >= 0
                && names.indexOf("Large Clip") < names.indexOf("Small Clip"));
    }

    @Test
    public void searchFiltersTheListing() throws Exception {
        write("Holiday.Movie.2019.mkv", 10);
        ActivityController<DirectoryActivity> screen = openDownloads("Other.Clip.2001.mkv", 10);
        DirectoryActivity activity = screen.get();
        waitForNames(activity, "Holiday Movie");
        waitForNames(activity, "Other Clip");

        // Clicking search mirrors the user's step. The query itself is delivered as the
        // ACTION_SEARCH intent on the next line.
        activity.findViewById(R.id.directory_search).performClick();
        // What the system's search dialog sends back to the searchable activity for a typed query.
        screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "CLIP"));

        // The query "CLIP" is upper case while the name holds "Clip", so Other Clip staying listed
        // shows that the match ignores case.
        List<String> names = waitForNames(activity, "Other Clip");
        assertTrue("filtered " + names, names.contains("Other Clip") && !names.contains("Holiday Movie"));
    }

    @Test
    public void mediaStoreListsItsFoldersThenTheirVideosWhichStream() throws Exception {
        // The app is started directly because this test lists the device's media store rather than
        // the Download folder.
        DCastApplication app = AppUnderTest.start();
        // The fixture is installed before any video is added, so the app's media-store queries see
        // the videos added below.
        MediaStoreFixture.install();
        File trips = Files.createDirectories(Files.createTempDirectory("store").resolve("Trips")).toFile();
        File video = new File(trips, "Beach.Day.2018.mp4");
        byte[] content = "not really a video, but its bytes".getBytes(StandardCharsets.US_ASCII);
        Files.write(video.toPath(), content);
        MediaStoreFixture.addVideo(app, video, 90_000);

        // Screen.openServer picks the server by its shown name, here the phone's media-store
        // entry.
        DirectoryActivity activity = Screen.openServer(Robolectric.buildActivity(ServerListActivity.class).setup().get(),
                app.getString(R.string.local_media_protocol_name_phone));
        waitForNames(activity, "Trips");
        tap(activity, "Trips");
        assertTrue(waitForNames(activity, "Beach Day").contains("Beach Day"));

        // The server is looked up by the unique id carried in the intent that opened the folder
        // screen.
        Server2 store = ServerRegistry.getInstance().findServer(activity.getIntent().getStringExtra("server_unique_id"));
        URL address = new URL(store.getFileByPath(video.getAbsolutePath()).getFileUrl());
        assertTrue(address.getPath().startsWith("/gen/"));
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http", "127.0.0.1", address.getPort(), address.getFile()).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // The served bytes must equal the file's bytes exactly.
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    @Test
    public void aMediaStoreFolderWithAnUnderscoreListsOnlyItsOwnVideos() throws Exception {
        DCastApplication app = AppUnderTest.start();
        MediaStoreFixture.install();
        File store = Files.createTempDirectory("store").toFile();
        File own = new File(Files.createDirectories(store.toPath().resolve("My_Clips")).toFile(), "Own.Clip.2018.mp4");
        File other = new File(Files.createDirectories(store.toPath().resolve("MyXClips")).toFile(), "Other.Clip.2019.mp4");
        Files.write(own.toPath(), new byte[10]);
        Files.write(other.toPath(), new byte[10]);
        MediaStoreFixture.addVideo(app, own, 90_000);
        MediaStoreFixture.addVideo(app, other, 90_000);

        DirectoryActivity activity = Screen.openServer(Robolectric.buildActivity(ServerListActivity.class).setup().get(),
                app.getString(R.string.local_media_protocol_name_phone));
        waitForNames(activity, "My_Clips");
        tap(activity, "My_Clips");
        List<String> names = waitForNames(activity, "Own Clip");
        assertTrue("listed " + names, names.contains("Own Clip") && !names.contains("Other Clip"));
    }

    /**
     * Writes a file of the given size in zero bytes under the Download folder. Any folders in the
     * name are created first, so "Kids/Little.Film.2018.mkv" also creates Kids.
     */
    private static void write(String name, int size) throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File file = new File(downloads, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /**
     * Starts the app, writes the given file and opens the local file server's screen.
     * use_saved_location is false, so a folder saved by an earlier test is not reopened and the
     * screen starts at Download.
     */
    private static ActivityController<DirectoryActivity> openDownloads(String name, int size) throws Exception {
        DCastApplication app = AppUnderTest.start();
        write(name, size);
        Intent open = new Intent(app, DirectoryActivity.class)
                .putExtra("server_unique_id", LocalFileServer.getInstance().getUniqueId(false))
                .putExtra("use_saved_location", false);
        return Robolectric.buildActivity(DirectoryActivity.class, open).setup();
    }

    /** The listed titles, once the expected ones are listed in this order. */
    private static List<String> waitForNames(DirectoryActivity activity, String... expected) throws Exception {
        // The loop makes at most 100 tries. Each try sleeps 50 ms of real time for other threads
        // and advances the main looper by 100 ms, which bounds a wait to about 5 s of real time.
        RecyclerView list = activity.findViewById(R.id.directory_items);
        List<String> names = new ArrayList<>();
        // With no expected names, inOrder is true at once, so the loop never runs and an empty
        // list is returned.
        for (int tries = 0; tries < 100 && !inOrder(names, expected); tries++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A RecyclerView only creates child rows when it is measured and laid out. The 480 by
            // 2000 box is tall enough to hold the rows of these small listings.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            names.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                // Rows without a name view are skipped, so only titled entries are collected.
                TextView title = list.getChildAt(i).findViewById(R.id.directory_item_name);
                if (title != null) {
                    names.add(title.getText().toString());
                }
            }
        }
        // The last listing seen is returned even if it never matched, so callers assert on it
        // themselves.
        return names;
    }

    private static void tap(DirectoryActivity activity, String name) {
        Screen.row(activity.findViewById(R.id.directory_items), R.id.directory_item_name, name).performClick();
    }

    /**
     * Each expected name must sit at a greater index than the previous one. A missing name gives
     * indexOf -1, which is never above the starting -1. For example, with names [Kids, Large Clip,
     * Small Clip], the expected names Large Clip then Small Clip give indexes 1 then 2 and pass. A
     * name repeated in expected gives the same index twice and fails.
     */
    private static boolean inOrder(List<String> names, String... expected) {
        int last = -1;
        for (String name : expected) {
            int at = names.indexOf(name);
            if (at <= last) {
                return false;
            }
            last = at;
        }
        return true;
    }
}
