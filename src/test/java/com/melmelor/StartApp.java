/*
 * Runs the app once as a demonstration, not as a check: no assertion is made. Native graphics mode
 * makes the final draw produce real pixels. The loop alternates real sleeps with advances of the
 * main looper's clock, so that worker threads and delayed main-thread messages both make progress
 * before the tiles are read and the window is drawn.
 */
package com.melmelor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.melmelor.toupview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import mediastore.MediaStoreProvider;

/**
 * The start: Robolectric as the host runs MainActivity the way the launcher does, on a landscape
 * tablet screen, lets the main looper run a few seconds, prints the camera tiles' names and writes
 * a screenshot of the window to target/screenshot.png. Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting these before the activity starts keeps permission requests from interrupting
        // the run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Registers a test media store provider under MediaStore.AUTHORITY, so the app's media
        // queries resolve to it during the run.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 40 rounds, each of 100 ms real sleep plus 100 ms of looper time, give about four seconds
        // of both.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        GridView grid = activity.findViewById(R.id.grid_camlist);
        System.out.println("Camera list:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            TextView name = tile.findViewById(R.id.txt_camName);
            // A tile shows its name in one of two views; the second is used when the first is
            // absent or not shown.
            if (name == null || !name.isShown())
                name = tile.findViewById(R.id.nopreview_camName);
            // This assumes every tile has one of the two name views; a tile with neither would
            // throw a NullPointerException here.
            System.out.println("  " + name.getText());
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap matches the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File file = new File("target/screenshot.png");
        // The path is relative to the working directory, and mkdirs creates the target folder when
        // it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
    }
}
