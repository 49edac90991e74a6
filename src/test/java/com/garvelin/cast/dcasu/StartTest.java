/*
 * Boots the app and its launcher activity under Robolectric with native graphics, saves a PNG of
 * the first screen, then checks that the screen's main views are there. The class-level hooks call
 * AppUnderTest's noOutsideNetwork before the test and leave after it. The one test starts the
 * application and gets the launcher from the package manager instead of naming it. It idles the
 * main looper so that pending layout and posted work finish before it draws the decor view, then
 * asserts on the drawer, toolbar, list and add button.
 */
package com.garvelin.cast.dcasu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: boots the app as Android would (the manifest's application class, then its launcher
 * activity), writes a screenshot of the first screen to target/screenshots/start.png and prints
 * where it is. Run with: mvn -B test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @BeforeClass
    public static void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
    }

    @AfterClass
    public static void leave() throws Exception {
        AppUnderTest.leave();
    }

    @Test
    public void firstScreenIsTheServerListWithToolbarDrawerAndAddButton() throws Exception {
        Application app = AppUnderTest.start();
        // Checks that the running Application object is of the class the manifest declares, so the
        // app was started the way Android would start it.
        assertEquals(app.getApplicationInfo().className, app.getClass().getName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the posted main-thread work so the decor view has been measured and laid out;
        // createBitmap throws if the width or height is zero.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        // The path is relative to the directory the test runs in; mkdirs returns false without
        // failing when the folder already exists.
        dir.mkdirs();
        File png = new File(dir, "start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen: " + png.getAbsolutePath());

        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        assertTrue(activity.findViewById(R.id.server_list) instanceof RecyclerView);
        FloatingActionButton add = activity.findViewById(R.id.add_server_fab);
        assertTrue(add.isShown());
    }
}
