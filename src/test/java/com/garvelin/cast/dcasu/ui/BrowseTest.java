package com.garvelin.cast.dcasu.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.c.local.LocalFileServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Browsing (J11): the local files server opens on the Download folder and shows its files under
 * their parsed titles.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @BeforeClass
    public static void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
    }

    @AfterClass
    public static void leave() throws Exception {
        AppUnderTest.leave();
    }

    @Test
    public void localFilesOpenOnTheDownloadFolderWithItsFiles() throws Exception {
        DCastApplication app = AppUnderTest.start();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(downloads, "Holiday.Movie.2019.mkv"))) {
            out.write(new byte[1024]);
        }

        Intent open = new Intent(app, DirectoryActivity.class)
                .putExtra("server_unique_id", LocalFileServer.getInstance().getUniqueId(false))
                .putExtra("use_saved_location", false);
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class, open).setup().get();

        RecyclerView list = activity.findViewById(R.id.directory_items);
        List<String> names = new ArrayList<>();
        for (int tries = 0; tries < 100 && !names.contains("Holiday Movie"); tries++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            names.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.directory_item_name);
                if (title != null) {
                    names.add(title.getText().toString());
                }
            }
        }
        assertTrue("listed " + names, names.contains("Holiday Movie"));
    }
}
