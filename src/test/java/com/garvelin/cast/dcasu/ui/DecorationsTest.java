package com.garvelin.cast.dcasu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.Screen;
import com.garvelin.cast.dcasu.c.local.LocalFileServer;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.standin.TmdbHostSetting;
import com.garvelin.standin.TmdbStandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Decorations of the listing: a video named like a film the movie database knows (the TMDB
 * stand-in, through the tmdb.host setting) shows that film's poster, and every video its saved
 * duration, a progress bar for its saved position and, once played to the end, the watched mark;
 * one it does not know shows a frame of the video (ThumbnailCache over the /gen address), and the
 * /thumbnail/ address serves a frame too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecorationsTest {
    private static final int POSTER_COLOUR = 0xFF0000FF;
    private static final int FRAME_COLOUR = 0xFF00FF00;

    @ClassRule
    public static TemporaryFolder posters = new TemporaryFolder();
    private static TmdbStandIn tmdb;

    @BeforeClass
    public static void movieDatabase() throws Exception {
        AppUnderTest.noOutsideNetwork();
        BufferedImage poster = new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 30; y++) {
                poster.setRGB(x, y, POSTER_COLOUR);
            }
        }
        ImageIO.write(poster, "png", new File(posters.newFolder("movie"), "Holiday Movie (2019).png"));
        tmdb = new TmdbStandIn(posters.getRoot());
        tmdb.start();
        System.setProperty(TmdbHostSetting.PROPERTY, tmdb.getHost());
    }

    @AfterClass
    public static void leave() throws Exception {
        System.clearProperty(TmdbHostSetting.PROPERTY);
        tmdb.stop();
        AppUnderTest.leave();
    }

    @Test
    public void aFilmShowsItsPosterDurationAndProgress() throws Exception {
        View film = decorated(played("Holiday.Movie.2019.mkv", 30_000), "Holiday Movie");
        assertEquals(POSTER_COLOUR, poster(film).getBitmap().getPixel(5, 5));
        assertTrue(AppDatabase.getMediaImage("Holiday Movie", false).getImageURL().startsWith(tmdb.getBaseUrl()));
        assertEquals("01:40", ((TextView) film.findViewById(R.id.directory_item_duration)).getText().toString());
        assertEquals(View.VISIBLE, film.findViewById(R.id.directory_item_position_bar).getVisibility());
        assertEquals(0.3f, ((ConstraintLayout.LayoutParams) film.findViewById(R.id.percent_guide).getLayoutParams()).guidePercent, 0.001f);
        assertEquals(View.GONE, film.findViewById(R.id.watched_indicator_background).getVisibility());
    }

    @Test
    public void aDurationOfThirteenHoursShowsItsHoursInFull() throws Exception {
        MediaEntry film = played("Holiday.Movie.2019.mkv", 30_000);
        film.setDuration(13 * 3_600_000L + 5_000);
        AppDatabase.savePlayedFile(film);
        View row = decorated(film, "Holiday Movie");
        assertEquals("13:00:05", ((TextView) row.findViewById(R.id.directory_item_duration)).getText().toString());
    }

    @Test
    public void aVideoPlayedToTheEndIsMarkedWatchedAndShowsAFrameAlsoServedAsItsThumbnail() throws Exception {
        MediaEntry video = played("Old.Film.1990.mkv", 98_000);
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOUR);
        // The device's media engine: the frame it reads from the video, over /gen or from the file.
        ShadowMediaMetadataRetriever.addFrame(video.getFileUrl(), -1, frame);
        ShadowMediaMetadataRetriever.addFrame(video.getPlaybackUrl(), -1, frame);

        View row = decorated(video, "Old Film");
        assertEquals(FRAME_COLOUR, poster(row).getBitmap().getPixel(5, 5));
        assertEquals(View.VISIBLE, row.findViewById(R.id.watched_indicator_background).getVisibility());

        URL address = new URL(video.getThumbnailUrl());
        assertTrue(address.getPath().startsWith("/thumbnail/"));
        HttpURLConnection thumbnail = (HttpURLConnection)
                new URL("http", "127.0.0.1", address.getPort(), address.getFile()).openConnection();
        try (InputStream in = thumbnail.getInputStream()) {
            assertEquals(64, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    /** Opens the Download folder and waits for the video's row to show an image instead of an icon. */
    private static View decorated(MediaEntry video, String title) throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DirectoryActivity.class)
                .putExtra("server_unique_id", video.getServer().getUniqueId(false))
                .putExtra("use_saved_location", false);
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class, open).setup().get();
        View row = null;
        for (int tries = 0; tries < 100 && !(row != null && poster(row) != null); tries++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            row = Screen.row(activity.findViewById(R.id.directory_items), R.id.directory_item_name, title);
        }
        assertTrue(title + " shows no image", row != null && poster(row) != null);
        return row;
    }

    /**
     * Starts the app, writes the video to the Download folder and saves it as played up to the
     * position, of 100 s.
     */
    private static MediaEntry played(String name, long position) throws Exception {
        AppUnderTest.start();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File video = new File(downloads, name);
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[100]);
        }
        MediaEntry entry = LocalFileServer.getInstance().getFileByPath(video.getAbsolutePath());
        entry.setDuration(100_000);
        entry.setPlaybackPosition(position);
        AppDatabase.savePlayedFile(entry);
        return entry;
    }

    /** The poster the row shows, or null while it shows a built-in icon. */
    private static BitmapDrawable poster(View row) {
        ImageView image = row.findViewById(R.id.directory_item_image);
        return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
                ? (BitmapDrawable) image.getDrawable() : null;
    }
}
