/*
 * Robolectric tests of the main activity's file tab, plus static helpers that BrowserActivityTest
 * also uses. savePicture writes a colour-filled JPEG to the temporary 000.jpg in the default
 * folder, marks it with an empty app layer when asked, then inserts it into the media store
 * through ImageManager. touch, tap and answerDialog send finger events through the activity's
 * dispatch and move the main looper's clock in 10 ms steps, so posted tap and long-press tasks
 * run. The tests check the listing order and its filter on the mark, the memory and disk thumbnail
 * caches, undecodable pictures, a disk cache that cannot open, open cache descriptors and deletion
 * after a prompt.
 */
package com.melmelor.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ImageView;

import com.melmelor.MainActivity;
import com.melmelor.toupview.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilePageTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // Same setup as the browser tests: a media store provider for ImageManager and async tasks
        // run inline so the list loads at once.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Saves a picture as the viewer's snapshot does: a JPEG in the temporary 000.jpg, which stays behind, the app's
     * layer when marked, then the media store.
     */
    static void savePicture(Activity activity, String name, int colour, boolean marked) throws Exception {
        // 640x400, the size the other tests pass when reading layers back and the range their
        // pixel checks fall in.
        Bitmap bitmap = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        // Every call writes the same file, so a later save replaces the bytes an earlier one left
        // there.
        File file = new File(MainActivity.mStrDefaultDir, "000.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        if (marked)
            TpExifManager.SaveWithLayer(640, 400, 640, 400, file.getPath(), new ArrayList<>(), 1.0, 0);
        new ImageManager(activity).insert(file, name, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /** Marks the picture's frame as lossless JPEG, which the decoder doesn't take: still listed, never decoded. */
    static void makeUndecodable(String path) throws Exception {
        byte[] b = Files.readAllBytes(Paths.get(path));
        int i = 2;
        // Walks the JPEG segments from offset 2, past the start-of-image marker: each segment is a
        // marker byte pair then a big-endian length that counts itself, so the next begins at i +
        // 2 + length, e.g. a 16-byte segment at 2 puts the next at 20. It stops at the 0xC0
        // baseline frame header.
        while ((b[i + 1] & 0xff) != 0xc0)
            i += 2 + ((b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff));
        // 0xC3 is the lossless frame marker; the rest of the file is unchanged.
        b[i + 1] = (byte) 0xc3;
        Files.write(Paths.get(path), b);
    }

    static GridView openFileTab(MainActivity activity) {
        activity.findViewById(R.id.btn_filelist).performClick();
        // The tab loads its list through posted work, which must run before the grid is read.
        idle();
        return activity.findViewById(R.id.file_grid);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger on the view at fraction fx of its width, through the activity's dispatch as the screen sends it. */
    static void touch(Activity activity, View view, float fx, long holdMs) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The finger lands at the view's vertical centre.
        float x = at[0] + view.getWidth() * fx, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The clock moves in steps, so the tasks a press posts on the way (tap, long press, click) come due.
        steps(holdMs);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // and the next touch comes after the double-tap time
        steps(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    /**
     * Moves the clock ms in 10 ms steps, one step for ms up to 10, so tasks come due in order.
     */
    private static void steps(long ms) {
        for (long t = 0; t < ms; t += 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    static void tap(Activity activity, View view) {
        // A 10 ms hold, far below the long-press time, so it counts as a tap.
        touch(activity, view, 0.5f, 10);
    }

    static void answerDialog(boolean yes) {
        // The dialog opened last is the one the preceding action brought up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(yes ? R.id.btn_ok : R.id.btn_cancel).performClick();
        // Runs what the button posted before the caller checks its result.
        idle();
    }

    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        // Straight from the media store, not from the grid, so it also shows what the list leaves
        // out.
        for (ImageManager.FileItem item : new ImageManager(activity).query())
            names.add(item.getName());
        return names;
    }

    @Test
    public void listShowsOwnPicturesNewestFirstWithThumbnails() throws Exception {
        savePicture(activity, "img9.jpg", 0xff2060a0, true);
        savePicture(activity, "img10.jpg", 0xff20a060, true);
        savePicture(activity, "img12.jpg", 0xffa06020, false);

        // by serial, not by name: img10 before img9; img12 has no mark of the app
        GridView grid = openFileTab(activity);
        // img12 was saved unmarked, so only two entries are listed.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("img10.jpg", ((ImageManager.FileItem) grid.getAdapter().getItem(0)).getName());
        assertEquals("img9.jpg", ((ImageManager.FileItem) grid.getAdapter().getItem(1)).getName());

        ImageView thumb = grid.getChildAt(0).findViewById(R.id.grid_img);
        Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // The thumbnail shown must be the very bitmap in the memory cache under the picture's
        // name.
        assertSame(FileAdapter.mMemoryCache.get("img10.jpg"), shown);
        int pixel = shown.getPixel(0, 0);
        // img10 was filled with 0x20a060; 8 allows for JPEG loss.
        assertEquals(0x20, Color.red(pixel), 8);
        assertEquals(0xa0, Color.green(pixel), 8);
        // The disk cache holds it under the hashed name.
        assertNotNull(FileAdapter.mDiskLruCache.get(TpDiskLruCache.hashKeyForDiskLruCache("img10.jpg")));
    }

    @Test
    public void undecodablePictureIsListedWithoutAThumbnail() throws Exception {
        savePicture(activity, "img3.jpg", 0xff2060a0, true);
        makeUndecodable(new ImageManager(activity).query().get(0).getPath());
        GridView grid = openFileTab(activity);
        assertEquals(1, grid.getAdapter().getCount());
        ImageView thumb = grid.getChildAt(0).findViewById(R.id.grid_img);
        // Listed all the same, with a drawable whose bitmap is null.
        assertNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
    }

    @Test
    public void listShowsThumbnailsWhenTheDiskCacheCannotOpen() throws Exception {
        savePicture(activity, "img3.jpg", 0xff2060a0, true);
        // a file stands where the cache folder's parent should be
        MainActivity.mStrCacheDir = new File(MainActivity.mStrDefaultDir, "000.jpg/cache").getPath();
        GridView grid = openFileTab(activity);
        ImageView thumb = grid.getChildAt(0).findViewById(R.id.grid_img);
        // The thumbnail still comes, without the disk cache.
        assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
    }

    /** How many descriptors the process holds open on the cache files of key, as Linux lists them. */
    private static int openFiles(String key) throws Exception {
        int n = 0;
        // Each entry in /proc/self/fd is a symbolic link to the file that descriptor has open.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).toString().contains(key))
                        n++;
                } catch (IOException e) {
                    // closed while listed
                }
            }
        }
        return n;
    }

    @Test
    public void diskCacheLeavesNoFileOfAnEntryOpen() throws Exception {
        savePicture(activity, "img3.jpg", 0xff2060a0, true);
        openFileTab(activity);
        String key = TpDiskLruCache.hashKeyForDiskLruCache("img3.jpg");
        // read back, then written again over itself
        FileAdapter.mDiskLruCache.put(key, FileAdapter.mDiskLruCache.get(key));
        assertEquals(0, openFiles(key));
    }

    @Test
    public void deleteAsksAndRemovesTheTickedPicture() throws Exception {
        savePicture(activity, "img1.jpg", 0xff2060a0, true);
        savePicture(activity, "img2.jpg", 0xff20a060, true);
        GridView grid = openFileTab(activity);
        View delete = activity.findViewById(R.id.btn_delete);
        String path = ((ImageManager.FileItem) grid.getAdapter().getItem(1)).getPath();

        // A long press enters selection and ticks the pressed picture.
        touch(activity, grid.getChildAt(1), 0.5f, ViewConfiguration.getLongPressTimeout() * 2);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertTrue(((ImageManager.FileItem) grid.getAdapter().getItem(1)).isChecked());
        // Selection shows the check box on the other pictures too.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.grid_check).getVisibility());
        // taps tick and untick
        tap(activity, grid.getChildAt(0));
        assertTrue(((ImageManager.FileItem) grid.getAdapter().getItem(0)).isChecked());
        tap(activity, grid.getChildAt(0));
        assertFalse(((ImageManager.FileItem) grid.getAdapter().getItem(0)).isChecked());

        tap(activity, delete);
        // The second entry, the older img1, is the one still ticked, so it goes and img2 stays.
        answerDialog(true);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("img2.jpg", ((ImageManager.FileItem) grid.getAdapter().getItem(0)).getName());
        assertEquals(List.of("img2.jpg"), storedNames());
        // Removed from the media store, from the grid and from the disk alike.
        assertFalse(new File(path).exists());
    }
}
