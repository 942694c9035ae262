/*
 * Builds the chosen activity, lets its main looper settle, draws each laid-out board once so its
 * grid geometry exists, and then renders the whole decor view into an ARGB bitmap written as a
 * PNG.
 */
package com.prilavel.shudu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start here, where Robolectric is the host: starts MainActivity as a phone would, opens the tab
 * named by -Dtab (home, dashboard or settings; home when unset) or the full-screen screen (-Dtab=fullscreen),
 * and saves a picture of the screen to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Any value other than fullscreen, dashboard or settings leaves MainActivity on its first
        // tab.
        String tab = System.getProperty("tab", "home");
        android.app.Activity activity;
        if (tab.equals("fullscreen")) {
            activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        } else {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            BottomNavigationView nav = activity.findViewById(R.id.nav_view);
            if (tab.equals("dashboard")) nav.setSelectedItemId(R.id.navigation_dashboard);
            if (tab.equals("settings")) nav.setSelectedItemId(R.id.navigation_settings);
        }
        // Idling runs the tab switch and layout, so widths read below are final.
        ShadowLooper.idleMainLooper();
        // A phone's renderer hands each view a canvas of its own size; the board sizes its grid from that.
        for (int id : new int[]{R.id.sudokuView, R.id.sudokuViewPractice}) {
            View board = activity.findViewById(id);
            // A board is null when the shown screen lacks it, and has width 0 when it is not laid
            // out; neither is drawn.
            if (board != null && board.getWidth() > 0) {
                com.prilavel.shudu.ui.home.ImageScreensTest.draw(board);
            }
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap is the decor view's size, so the PNG has the screen's pixel dimensions.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // directory does not exist.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}
