/*
 * Robolectric tests for the picture browser that opens from the main activity's file grid, driven
 * with the touch and dialog helpers of FilePageTest. setUp registers a media store provider, runs
 * async tasks inline, starts MainActivity, saves one marked 640x400 grey picture and keeps its
 * list entry in item. openBrowser taps that entry and builds the browser from the intent
 * MainActivity started. layerOf then reaches the current page's shapes layer, where the tests
 * check shapes saved into the file, shapes burnt into its pixels, undo and redo, pinch, pan and
 * double tap, and page swipes. send keeps the previous finger x in the static lastX, so its calls
 * depend on their order.
 */
package com.melmelor.file;

import static com.melmelor.file.FilePageTest.answerDialog;
import static com.melmelor.file.FilePageTest.idle;
import static com.melmelor.file.FilePageTest.makeUndecodable;
import static com.melmelor.file.FilePageTest.openFileTab;
import static com.melmelor.file.FilePageTest.savePicture;
import static com.melmelor.file.FilePageTest.tap;
import static com.melmelor.file.FilePageTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;

import com.melmelor.MainActivity;
import com.melmelor.graphics.BaseShape;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.R;
import com.melmelor.toupview.TpConst;
import com.melmelor.toupview.TpLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import mediastore.MediaStoreProvider;

/**
 * A 1280x800dp landscape screen gives the views the sizes the touch fractions and pixel positions
 * below rely on, and native graphics mode makes bitmaps hold real pixels, so saved files can be
 * decoded and compared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserActivityTest {
    private MainActivity main;
    /**
     * The file-list entry of the picture saved in setUp; its path is where the tests read back
     * shapes and pixels.
     */
    private ImageManager.FileItem item;

    @Before
    public void setUp() throws Exception {
        // ImageManager inserts and queries go through the media store, so a provider must answer
        // on its authority before the activity starts.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Runs each AsyncTask on the calling thread, so loading is finished before the next
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Marked, because the file list leaves out pictures without the app's mark (see
        // FilePageTest's list test).
        savePicture(main, "img1.jpg", 0xff808080, true);
        item = (ImageManager.FileItem) openFileTab(main).getAdapter().getItem(0);
    }

    /** Taps the first picture in the list and opens the browser MainActivity asked for. */
    private BrowserActivity openBrowser() {
        tap(main, ((GridView) main.findViewById(R.id.file_grid)).getChildAt(0));
        // Robolectric only records the started intent, so the browser is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // Lets the work the browser posts while loading its pages run before the caller looks at
        // them.
        idle();
        return browser;
    }

    private static GraphicLayer layerOf(BrowserActivity browser) {
        TpPageView pager = browser.findViewById(R.id.viewpager);
        // Always the page the pager shows now, so after a swipe this reaches the new page's layer.
        return ((TpPageAdapter) pager.getAdapter()).getCurrentPage().getGraphicLayer();
    }

    /** Measure, draw a line and give it the third colour through the property panel. */
    private static void drawLine(BrowserActivity browser) {
        tap(browser, browser.findViewById(R.id.btn_measure));
        tap(browser, browser.findViewById(R.id.btn_line));
        tap(browser, browser.findViewById(R.id.btn_prop));
        // 2.5/7 of the width is the middle of the third of seven equal slots, which the tests
        // check as COLOR_LINE3; a 10 ms hold makes it a tap.
        touch(browser, browser.findViewById(R.id.scroller_colorpicker), 2.5f / 7, 10);
    }

    @Test
    public void layerSaveIsReadBackFromTheFileAndShownOnReopening() {
        BrowserActivity browser = openBrowser();
        drawLine(browser);
        tap(browser, browser.findViewById(R.id.btn_confirm));
        answerDialog(true);

        TpExifManager.LayerInfo info = new TpExifManager.LayerInfo();
        // 640 and 400 are the saved picture's size; the confirmed line must come back from the
        // file with its type and colour.
        List<BaseShape> saved = TpExifManager.ExtractShapeListFromFile(item.getPath(), 640, 400, info);
        assertEquals(1, saved.size());
        assertEquals(TpConst.SHAPE_TYPE.TYPE_LINE, saved.get(0).getType());
        assertEquals(TpConst.GRAPHIC_LINECOLOR.COLOR_LINE3, saved.get(0).getLineColor());

        // A second line answered "no" on return is dropped again.
        tap(browser, browser.findViewById(R.id.btn_measure));
        tap(browser, browser.findViewById(R.id.btn_line));
        // The confirmed line stays on the layer, so the new one makes two.
        assertEquals(2, layerOf(browser).getGraphicList().size());
        tap(browser, browser.findViewById(R.id.btn_return));
        answerDialog(false);
        // Answering no drops only the unsaved line, and the file below still holds the one saved
        // before.
        assertEquals(1, layerOf(browser).getGraphicList().size());
        assertEquals(1, TpExifManager.ExtractShapeListFromFile(item.getPath(), 640, 400, info).size());

        // A new browser reads the layer from the file again, so the saved line must show with its
        // colour.
        List<BaseShape> shown = layerOf(openBrowser()).getGraphicList();
        assertEquals(1, shown.size());
        assertEquals(TpConst.GRAPHIC_LINECOLOR.COLOR_LINE3, shown.get(0).getLineColor());
    }

    @Test
    public void burnModeDrawsIntoThePixelsAndLeavesAnEmptyLayer() {
        // Decoded before the browser opens, to compare the same pixel after the burn.
        Bitmap before = BitmapFactory.decodeFile(item.getPath());
        BrowserActivity browser = openBrowser();
        drawLine(browser);
        tap(browser, browser.findViewById(R.id.btn_burn));
        tap(browser, browser.findViewById(R.id.btn_confirm));
        answerDialog(true);

        Bitmap after = BitmapFactory.decodeFile(item.getPath());
        assertEquals(before.getWidth(), after.getWidth());
        // The default line runs across the middle of the picture.
        assertNotEquals(before.getPixel(320, 200), after.getPixel(320, 200));
        // The burnt file keeps the app's mark, while its stored layer and the live layer are both
        // left empty.
        assertTrue(TpLib.getInstance().IsPrivatePicture(item.getPath()));
        assertTrue(TpExifManager.ExtractShapeListFromFile(item.getPath(), 640, 400, new TpExifManager.LayerInfo()).isEmpty());
        assertTrue(layerOf(browser).getGraphicList().isEmpty());
    }

    @Test
    public void undecodablePictureOpensBlankAndABurnSaveLeavesItAsItIs() throws Exception {
        // The file keeps its bytes apart from one frame marker, so it stays listed but cannot be
        // decoded.
        makeUndecodable(item.getPath());
        byte[] before = Files.readAllBytes(Paths.get(item.getPath()));
        BrowserActivity browser = openBrowser();
        TpPageView pager = browser.findViewById(R.id.viewpager);
        BitmapView picture = ((TpPageAdapter) pager.getAdapter()).getCurrentPage().getBitmapView();
        // The page opens with a drawable whose bitmap is null rather than failing.
        assertNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
        drawLine(browser);
        tap(browser, browser.findViewById(R.id.btn_burn));
        tap(browser, browser.findViewById(R.id.btn_confirm));
        answerDialog(true);
        // With no pixels to draw into, the burn save must write nothing, so the bytes are compared
        // whole.
        assertArrayEquals(before, Files.readAllBytes(Paths.get(item.getPath())));
    }

    @Test
    public void burnSaveWithTheShapesDeletedKeepsThePicture() throws Exception {
        // an earlier snapshot leaves its own picture in the temporary file
        savePicture(main, "img0.jpg", 0xff404040, true);
        BrowserActivity browser = openBrowser();
        drawLine(browser);
        tap(browser, browser.findViewById(R.id.btn_delete));
        tap(browser, browser.findViewById(R.id.btn_burn));
        tap(browser, browser.findViewById(R.id.btn_confirm));
        answerDialog(true);
        // The picture must keep its own 0x80 grey rather than the 0x40 left in the temporary file;
        // 8 allows for JPEG loss.
        assertEquals(0x80, Color.red(BitmapFactory.decodeFile(item.getPath()).getPixel(320, 200)), 8);
    }

    @Test
    public void toolBarThicknessInfoUndoRedoDeleteAndDeleteAll() {
        BrowserActivity browser = openBrowser();
        drawLine(browser);
        GraphicLayer layer = layerOf(browser);
        BaseShape line = layer.getGraphicList().get(0);
        // 4.5/5 is the middle of the last of five slots, the XXL thickness; the info toggle that
        // follows turns the line's info off.
        touch(browser, browser.findViewById(R.id.scroller_thicknesspicker), 4.5f / 5, 10);
        tap(browser, browser.findViewById(R.id.showInfo_prop));
        assertEquals(TpConst.GRAPHIC_THICKNESS.THICKNESS_XXL, line.getThickness());
        assertFalse(line.isInfoVisible());

        // Undo reverses only the latest edit, the info toggle, and redo applies it again.
        tap(browser, browser.findViewById(R.id.btn_undo));
        assertTrue(line.isInfoVisible());
        tap(browser, browser.findViewById(R.id.btn_redo));
        assertFalse(line.isInfoVisible());
        tap(browser, browser.findViewById(R.id.btn_delete));
        assertTrue(layer.getGraphicList().isEmpty());
        // Undo brings the deleted line back, and a dot added after it makes two shapes.
        tap(browser, browser.findViewById(R.id.btn_undo));
        tap(browser, browser.findViewById(R.id.btn_dot));
        assertEquals(2, layer.getGraphicList().size());
        // a long press on delete asks, then clears the layer
        touch(browser, browser.findViewById(R.id.btn_delete), 0.5f, ViewConfiguration.getLongPressTimeout() * 2);
        answerDialog(true);
        assertTrue(layer.getGraphicList().isEmpty());
    }

    /** One finger down, along and up through (x, y) pairs of the shapes layer; one pair is a tap. */
    private static void drag(BrowserActivity browser, float... xy) {
        // Positions are given relative to the shapes layer and turned into window coordinates by
        // adding its place in the window.
        int[] at = new int[2];
        layerOf(browser).getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // i runs one step past the last pair: 0 is the down, xy.length the up and the rest moves;
        // j keeps the up on the last pair. For six values: down at pair 0, moves at pairs 1 and 2,
        // up at pair 2; for two values only a down and an up at one spot, a tap.
        for (int i = 0; i <= xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int j = Math.min(i, xy.length - 2);
            browser.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + xy[j], at[1] + xy[j + 1], 0));
            // 20 ms pass between events, so the clock moves as under a real finger.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Waiting past the double-tap time keeps the next drag or tap from joining this one as a
        // double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /** Measure and add a shape with the tool bar's button. */
    private static BaseShape add(BrowserActivity browser, int button) {
        tap(browser, browser.findViewById(R.id.btn_measure));
        tap(browser, browser.findViewById(button));
        List<BaseShape> shapes = layerOf(browser).getGraphicList();
        // The newest shape is the last in the list, the one the button just added.
        return shapes.get(shapes.size() - 1);
    }

    @Test
    public void redoAfterANewEditReplaysNothing() {
        BrowserActivity browser = openBrowser();
        drawLine(browser);
        BaseShape line = layerOf(browser).getGraphicList().get(0);
        // The thickness becomes XXL; undo puts back the line's earlier M.
        touch(browser, browser.findViewById(R.id.scroller_thicknesspicker), 4.5f / 5, 10);
        tap(browser, browser.findViewById(R.id.btn_undo));
        // A new edit after the undo; the redo after it must not bring XXL back, so the line stays
        // at M.
        tap(browser, browser.findViewById(R.id.showInfo_prop));
        tap(browser, browser.findViewById(R.id.btn_redo));
        assertEquals(TpConst.GRAPHIC_THICKNESS.THICKNESS_M, line.getThickness());
    }

    @Test
    public void longPressOnDeleteAnsweredNoKeepsTheSelectedShape() {
        BrowserActivity browser = openBrowser();
        // The shape just added is the one selected when delete is held.
        add(browser, R.id.btn_line);
        touch(browser, browser.findViewById(R.id.btn_delete), 0.5f, ViewConfiguration.getLongPressTimeout() * 2);
        answerDialog(false);
        assertEquals(1, layerOf(browser).getGraphicList().size());
    }

    @Test
    public void movesUndoneAndRedoneKeepTheirPlacesAfterLaterDrags() {
        BrowserActivity browser = openBrowser();
        BaseShape line = add(browser, R.id.btn_line);
        // The line's two key points; the drags grab it at its middle, 15 px below its first
        // point's y.
        PointF a = line.getKeyPoint().get(0).getPt(), b = line.getKeyPoint().get(1).getPt();
        float x = a.x, mid = (a.x + b.x) / 2, y = a.y + 15;
        drag(browser, mid, y, mid + 50, y, mid + 100, y);
        tap(browser, browser.findViewById(R.id.btn_undo));
        tap(browser, browser.findViewById(R.id.btn_redo));
        // Another 100 px, to +200. Two undos go back to the start and one redo must give +100, not
        // a position from the later drag.
        drag(browser, mid + 100, y, mid + 150, y, mid + 200, y);
        tap(browser, browser.findViewById(R.id.btn_undo));
        tap(browser, browser.findViewById(R.id.btn_undo));
        tap(browser, browser.findViewById(R.id.btn_redo));
        assertEquals(x + 100, line.getKeyPoint().get(0).getPt().x, 0.5f);
    }

    @Test
    public void hiddenMinusOfAOnePointDotTakesNoTap() {
        BrowserActivity browser = openBrowser();
        BaseShape dot = add(browser, R.id.btn_dot);
        // A copy of the dot's only key point, so the taps below are placed against where it was.
        PointF p = new PointF(dot.getKeyPoint().get(0).getPt().x, dot.getKeyPoint().get(0).getPt().y);
        // where the minus would be, then an empty spot: the dot is still adding points
        drag(browser, p.x - 50, p.y + 31.25f);
        drag(browser, p.x + 150, p.y + 100);
        // The dot starts with one key point and must end with two after both taps.
        assertEquals(2, dot.getKeyPointSize());
    }

    @Test
    public void aClearedLayerLeavesNoShapeToDelete() {
        BrowserActivity browser = openBrowser();
        add(browser, R.id.btn_line);
        // as the pager clears a page it lets go of
        layerOf(browser).resetGraphicLayer();
        tap(browser, browser.findViewById(R.id.btn_delete));
        // mCommandManager is static and shared by layers; after the reset and the delete it must
        // hold nothing to undo, so neither the earlier add nor the delete on the empty layer
        // leaves a command.
        assertFalse(GraphicLayer.mCommandManager.canUndo());
    }

    /**
     * The x that the previous send call used, kept across calls and tests; a one-finger move
     * batches its midpoint with the new x.
     */
    private static float lastX;

    /** One touch event of fingers at (x, y) pairs; a one-finger move carries the sample before it, as screens batch them. */
    private static void send(BrowserActivity browser, long down, int action, float... xy) {
        // Each (x, y) pair is one finger, with pointer ids 0, 1 and so on in order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        boolean batch = action == MotionEvent.ACTION_MOVE && n == 1;
        if (batch)
            coords[0].x = (lastX + xy[0]) / 2;
        // The midpoint becomes the sample at now - 10; the event is marked as coming from a
        // touchscreen.
        MotionEvent event = MotionEvent.obtain(down, now - 10, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        if (batch) {
            coords[0].x = xy[0];
            // coords is set back to the real x and added as the current sample at now, so the
            // event ends where the caller asked.
            event.addBatch(now, coords, 0);
        }
        // A down or a two-finger event also sets lastX, so the first move after a down halves its
        // step from the down's x.
        lastX = xy[0];
        browser.dispatchTouchEvent(event);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void burnSaveAskedOnASwipeReloadsTheEditedPicture() throws Exception {
        savePicture(main, "img2.jpg", 0xff404040, true);
        // The camera list is opened and the file tab reopened, so the list is read again and shows
        // both saved pictures.
        main.findViewById(R.id.btn_camlist).performClick();
        openFileTab(main);
        // The view of the first page is kept to check what it shows after the swipe and the save.
        BrowserActivity browser = openBrowser();
        TpPageView pager = browser.findViewById(R.id.viewpager);
        BitmapView picture = ((TpPageAdapter) pager.getAdapter()).getCurrentPage().getBitmapView();
        drawLine(browser);
        tap(browser, browser.findViewById(R.id.btn_burn));
        // return, then back out of its save prompt: the edit stays and the pager turns again
        tap(browser, browser.findViewById(R.id.btn_return));
        ShadowDialog.getLatestDialog().cancel();
        long t = SystemClock.uptimeMillis();
        // A swipe from x 1000 to 200 at y 150 in 40 px steps, well past any drag threshold.
        send(browser, t, MotionEvent.ACTION_DOWN, 1000, 150);
        for (int x = 960; x >= 200; x -= 40)
            send(browser, t, MotionEvent.ACTION_MOVE, x, 150);
        send(browser, t, MotionEvent.ACTION_UP, 200, 150);
        // the pager settles on the next page, frame by frame, before the swipe's save prompt is answered
        for (int i = 0; i < 40; i++) {
            pager.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        answerDialog(true);

        int pixel = ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(10, 10);
        // The corner at (10, 10) lies away from the line and must show the picture's 0x40 grey
        // again, within 8 for JPEG loss.
        assertEquals(0x40, Color.red(pixel), 8);
    }

    @Test
    public void pictureViewTakesASourceImageFromItsLayout() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/measure_burn").build();
        // The picture view must pick up the src image given in its layout attributes.
        assertNotNull(new BitmapView(main, attrs).getDrawable());
    }

    @Test
    public void pagerWithPagingOffLeavesADragToThePageThatTakesIt() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // One-element array, so the touch listener lambda can write into it; -1 until a page sees
        // an event.
        int[] seen = {-1};
        TpPageView pager = new TpPageView(screen);
        screen.setContentView(pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() { return 2; }

            @Override
            public boolean isViewFromObject(View view, Object o) { return view == o; }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is a bare view that takes every touch and records its last action.
                View page = new View(screen);
                page.setOnTouchListener((v, e) -> {
                    seen[0] = e.getAction();
                    return true;
                });
                container.addView(page);
                return page;
            }
        });
        // Lets the pager add its pages before touches arrive.
        idle();
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, 400, 0));
        for (int x = 960; x >= 200; x -= 40)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 400, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 400, 0));
        // The page must get the whole gesture to its up while the pager stays unscrolled, though
        // the drag is 800 px.
        assertEquals(MotionEvent.ACTION_UP, seen[0]);
        assertEquals(0, pager.getScrollX());
    }

    @Test
    public void browseTapBarsPinchPanDoubleTapAndSwipe() throws Exception {
        savePicture(main, "img2.jpg", 0xff404040, true);
        main.findViewById(R.id.btn_camlist).performClick();
        openFileTab(main);
        BrowserActivity browser = openBrowser();
        TpPageView pager = browser.findViewById(R.id.viewpager);
        BitmapView picture = ((TpPageAdapter) pager.getAdapter()).getCurrentPage().getBitmapView();
        View bar = browser.findViewById(R.id.leftBar);

        // One tap hides both side bars and the next tap shows them again.
        tap(browser, pager);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.rightBar).getVisibility());
        tap(browser, pager);
        assertEquals(View.VISIBLE, bar.getVisibility());

        long t = SystemClock.uptimeMillis();
        send(browser, t, MotionEvent.ACTION_DOWN, 540, 400);
        // A second finger comes down at pointer index 1, 200 px to the right of the first.
        send(browser, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 540, 400, 740, 400);
        // Each step moves the fingers 20 px apart on each side; after ten steps they are 600 px
        // apart instead of 200, a threefold spread, so the scale must pass 1.5.
        for (int d = 20; d <= 200; d += 20)
            send(browser, t, MotionEvent.ACTION_MOVE, 540 - d, 400, 740 + d, 400);
        send(browser, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 340, 400, 940, 400);
        send(browser, t, MotionEvent.ACTION_UP, 340, 400);
        assertTrue(picture.getScale() > 1.5f);
        // the shapes layer follows the picture
        assertEquals(picture.getScale(), layerOf(browser).getMatrixValues()[Matrix.MSCALE_X], 1e-4);

        float left = picture.getMatrixRectF().left;
        t = SystemClock.uptimeMillis();
        send(browser, t, MotionEvent.ACTION_DOWN, 640, 400);
        // A one-finger drag 100 px to the right pans the zoomed picture, so its left edge moves
        // right.
        for (int x = 660; x <= 740; x += 20)
            send(browser, t, MotionEvent.ACTION_MOVE, x, 400);
        send(browser, t, MotionEvent.ACTION_UP, 740, 400);
        assertTrue(picture.getMatrixRectF().left > left);

        // Two taps 60 ms apart, within the double-tap time, form a double tap that returns the
        // scale to 1.
        for (int i = 0; i < 2; i++) {
            t = SystemClock.uptimeMillis();
            send(browser, t, MotionEvent.ACTION_DOWN, 640, 400);
            send(browser, t, MotionEvent.ACTION_UP, 640, 400);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        }
        assertEquals(1f, picture.getScale(), 1e-4);

        t = SystemClock.uptimeMillis();
        // At scale 1 the same 800 px swipe turns the pager to the second page.
        send(browser, t, MotionEvent.ACTION_DOWN, 1000, 400);
        for (int x = 960; x >= 200; x -= 40)
            send(browser, t, MotionEvent.ACTION_MOVE, x, 400);
        send(browser, t, MotionEvent.ACTION_UP, 200, 400);
        assertEquals(1, pager.getCurrentItem());
    }
}
