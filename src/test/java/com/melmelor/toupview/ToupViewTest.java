/*
 * Drives MainActivity end to end on a 1280 x 800 landscape screen, from the camera list through
 * the live viewer, panels, measurement layer and snapshots. Every test resets the camera world and
 * registers the MediaStore provider before it opens the viewer. The camera session reports on its
 * own real worker thread, so helpers alternate real sleeps with idling the paused main looper
 * until a condition holds. Touch helpers dispatch events through the activity at window
 * coordinates, so the view under the point gets them as a finger would. tearDown uses the
 * controller, so each test has to call openViewer first.
 */
package com.melmelor.toupview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.melmelor.MainActivity;
import com.melmelor.file.ImageManager;
import com.melmelor.file.TpExifManager;
import com.melmelor.graphics.BaseShape;
import com.melmelor.graphics.Calibration;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.popWindow.OptionPanel;
import com.melmelor.toupview.popWindow.PanelSeekbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import camsdk.CamSdk;
import camsdk.Camera;
import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToupViewTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Restores the cameras and networks of CamSdk.WORLD, since tests power cameras off and the
        // list is static.
        CamSdk.resetWorld();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Only valid after openViewer has built the controller.
        controller.pause().stop().destroy();
    }

    private static void idle() {
        // Advances the paused main looper's clock by 20 ms and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets the camera's worker thread run in real time until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 150 rounds of 20 ms, about 3 seconds of real time; the stream runs every 100 ms,
        // so that is roughly 30 frames.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Re-checks after the loop, so a condition that never holds fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the app on the camera list and taps the first tile, then waits for the picture. */
    private void openViewer() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        ((GridView) activity.findViewById(R.id.grid_camlist)).getChildAt(0).performClick();
        idle();
        waitFor(() -> shown() != null);
    }

    private Bitmap shown() {
        ImageView picture = activity.findViewById(R.id.bitmapview);
        // Null until the viewer has put a bitmap drawable into the picture view.
        return picture == null || picture.getDrawable() == null ? null : ((BitmapDrawable) picture.getDrawable()).getBitmap();
    }

    private static TpLib lib() {
        return TpLib.getInstance();
    }

    private GraphicLayer layer() {
        return activity.findViewById(R.id.imggraphicview);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void touch(int action, View view, float fx) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // x is the view's left edge plus the fraction fx of its width, and y is its vertical
        // middle; 0.5 hits the centre.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + view.getWidth() * fx, at[1] + view.getHeight() / 2f, 0));
        idle();
    }

    private void tap(View view) {
        touch(MotionEvent.ACTION_DOWN, view, 0.5f);
        touch(MotionEvent.ACTION_UP, view, 0.5f);
    }

    @Test
    public void tileShowsLiveFramesAndTapHidesTheBars() throws Exception {
        openViewer();
        assertTrue(activity.findViewById(R.id.btn_mainview).isActivated());
        assertEquals(CamSdk.FRAME_W, shown().getWidth());
        // The 4:3 frame fitted into the 1280 x 800 screen: the layer's image rect is 1066.7 wide.
        assertEquals(1280 / 2f - 1066.67f / 2, layer().getBoundLeft(), 0.1f);

        // Later frames are drawn into the same picture: a darker exposure reaches the screen.
        lib().SetValue(11, 0);
        // With auto exposure off at SetValue(11, 0), this exposure write must darken later frames.
        lib().SetValue(1, 100);
        // Masks the blue channel of the centre pixel; it drops below 20 only once a frame with the
        // new setting has been drawn.
        waitFor(() -> (shown().getPixel(320, 240) & 0xff) < 20);

        View picture = activity.findViewById(R.id.bitmapview);
        // Each tap on the picture toggles the right bar and tab menu together.
        tap(picture);
        assertEquals(View.GONE, activity.findViewById(R.id.rightBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tab_menu).getVisibility());
        tap(picture);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rightBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_menu).getVisibility());

        // Back through the tab after the list's preview round made another camera active, the
        // viewer's own camera streams again.
        String id = lib().GetCamID();
        click(R.id.btn_camlist);
        // Leaving for the list and switching the active camera there; returning must restore the
        // viewer's camera id and a live stream.
        lib().ChangeActiveCamera(1);
        click(R.id.btn_mainview);
        assertEquals(id, lib().GetCamID());
        assertTrue(lib().IsAlive());
    }

    @Test
    public void lostCameraReturnsToTheListWithItsTabs() throws Exception {
        openViewer();
        tap(activity.findViewById(R.id.bitmapview));
        // Powering the camera off makes the stream task find it unreachable and report the camera
        // lost.
        CamSdk.WORLD.get(0).powered = false;
        waitFor(() -> activity.findViewById(R.id.grid_camlist).isShown());
        assertFalse(activity.findViewById(R.id.btn_mainview).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_menu).getVisibility());
    }

    @Test
    public void demoTileShowsDemoPictureWithPanelsDisabled() throws Exception {
        // With no camera powered, the first tile is the demo, whose picture is 640 wide.
        for (Camera camera : CamSdk.WORLD)
            camera.powered = false;
        openViewer();
        assertEquals(640, shown().getWidth());
        click(R.id.btn_exp);
        assertFalse(activity.findViewById(R.id.auto_exp).isEnabled());
        assertFalse(((PanelSeekbar) activity.findViewById(R.id.sb_exposure)).isEnabled());
    }

    @Test
    public void panelSliderReachesCameraAndCameraEventsMovePanels() throws Exception {
        openViewer();
        TpLib lib = lib();
        click(R.id.btn_exp);
        PanelSeekbar target = activity.findViewById(R.id.sb_exposure);
        SeekBar bar = target.findViewById(R.id.seekbar_bar);
        // Down and up at 80% of the bar's width move the exposure slider away from 120.
        touch(MotionEvent.ACTION_DOWN, bar, 0.8f);
        touch(MotionEvent.ACTION_UP, bar, 0.8f);
        assertNotEquals(120, target.getCurrentValue());
        // The slider's value must be what parameter 3 now holds at the camera.
        assertEquals(target.getCurrentValue(), lib.GetValue(3));

        // Auto exposure switched off at the camera: the panel's auto button and sliders follow.
        View auto = activity.findViewById(R.id.auto_exp);
        assertTrue(auto.isActivated());
        // The camera reports the change through its parameter event, and the panel follows after
        // the looper runs.
        lib.SetValue(11, 0);
        idle();
        assertFalse(auto.isActivated());
        assertTrue(((PanelSeekbar) activity.findViewById(R.id.sb_exptime)).isEnabled());

        // One panel at a time; a white-balance push reaches the white-balance panel's sliders.
        click(R.id.btn_wb);
        // Opening the white-balance panel hides the exposure panel.
        assertFalse(target.isShown());
        PanelSeekbar temp = activity.findViewById(R.id.sb_wbtemp);
        click(R.id.auto_wb);
        // A white-balance push makes the camera report parameters 4, 5, 19, 20 and 21; the
        // temperature slider must show the new parameter 4.
        assertNotEquals(6503, lib.GetValue(4));
        assertEquals(lib.GetValue(4), temp.getCurrentValue());
    }

    @Test
    public void panelsShownWhileStoppedComeBackWhenTheStreamResumes() throws Exception {
        openViewer();
        click(R.id.btn_flip);
        // Ticks horizontal flip while the stream runs, so its state can be checked after stop and
        // restart.
        click(R.id.linear_horizontal);
        int[] panels = {R.id.btn_exp, R.id.btn_llexp, R.id.btn_wb, R.id.btn_rgbwb, R.id.btn_roiwb,
                R.id.btn_light, R.id.btn_misc, R.id.btn_flip};
        int[] buttons = {R.id.auto_exp, R.id.default_exp, R.id.auto_llex, R.id.default_llex,
                R.id.default_wb, R.id.default_rgbwb, R.id.btn_autowb, R.id.btn_AC50, R.id.btn_AC60, R.id.btn_DC};
        CheckBox hflip = activity.findViewById(R.id.cb_horizontal);
        lib().StopStream();
        // Opening each panel while stopped leaves its buttons disabled and the flip box unchecked.
        for (int panel : panels)
            click(panel);
        assertFalse(activity.findViewById(R.id.default_exp).isEnabled());
        assertFalse(hflip.isChecked());

        lib().StartStream();
        // Reopening every panel after the restart must enable all buttons again and show the flip
        // as ticked, matching parameter 37.
        for (int panel : panels)
            click(panel);
        for (int button : buttons)
            assertTrue(activity.getResources().getResourceEntryName(button), activity.findViewById(button).isEnabled());
        assertTrue(hflip.isChecked());
        assertEquals(1, lib().GetValue(37));
    }

    @Test
    public void flipMirrorsTheLayer() throws Exception {
        openViewer();
        GraphicLayer layer = layer();
        click(R.id.btn_measure);
        click(R.id.btn_line);
        BaseShape line = layer.getGraphicList().get(0);
        // Copied, because the same shape's point is read again after the flip and may change in
        // place.
        PointF a = new PointF(line.getKeyPoint().get(0).getPt().x, line.getKeyPoint().get(0).getPt().y);

        click(R.id.btn_flip);
        click(R.id.linear_horizontal);
        assertEquals(1, lib().GetValue(37));
        PointF b = line.getKeyPoint().get(0).getPt();
        // Mirrored about the image rect's centre: x' = left + right - x. With left 106.67 and
        // right 1173.33, x = 500 becomes 780.
        assertEquals(layer.getBoundLeft() + layer.getBoundRight() - a.x, b.x, 0.01f);
        assertEquals(a.y, b.y, 0.01f);
    }

    @Test
    public void dragLiftedBesideThePictureIsOneUndoStep() throws Exception {
        openViewer();
        GraphicLayer layer = layer();
        click(R.id.btn_measure);
        click(R.id.btn_line);
        BaseShape line = layer.getGraphicList().get(0);
        float x = line.getKeyPoint().get(0).getPt().x, width = layer.getWidth();
        float mid = (x + line.getKeyPoint().get(1).getPt().x) / 2;
        // Grabs the line at its midpoint and moves it 60 px left.
        touch(MotionEvent.ACTION_DOWN, layer, mid / width);
        touch(MotionEvent.ACTION_MOVE, layer, (mid - 60) / width);
        // the finger leaves the screen over the bar beside the 4:3 picture
        touch(MotionEvent.ACTION_UP, layer, layer.getBoundLeft() / 2 / width);
        // One undo must reverse the whole drag, leaving the line in place with its first point
        // back within half a pixel.
        click(R.id.btn_undo);
        assertEquals(1, layer.getGraphicList().size());
        assertEquals(x, line.getKeyPoint().get(0).getPt().x, 0.5f);
    }

    @Test
    public void calibratedShapesShowTheUnitAlsoAfterRestart() throws Exception {
        // Runs on the demo picture, so no camera is needed.
        for (Camera camera : CamSdk.WORLD)
            camera.powered = false;
        openViewer();
        GraphicLayer layer = layer();
        click(R.id.btn_measure);
        click(R.id.btn_line);
        BaseShape line = layer.getGraphicList().get(0);
        // The first click adds the calibration bar as shape 1; the second opens its dialog.
        click(R.id.btn_calibration);
        Calibration bar = (Calibration) layer.getGraphicList().get(1);
        click(R.id.btn_calibration);

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_cali_name)).setText("slide");
        ((EditText) dialog.findViewById(R.id.edt_cali_length)).setText("2");
        ((Spinner) dialog.findViewById(R.id.spinner_cali_unit)).setSelection(3);
        dialog.findViewById(R.id.btn_ok).performClick();

        assertEquals("mm", GraphicLayer.mUnit[line.mUnit]);
        // The bar is said to be 2 long, so the scale is its length divided by 2.
        assertEquals(bar.getLength() / 2, line.mScale, 0.01);
        // A new layer must pick up the stored unit and scale on its own.
        GraphicLayer restarted = new GraphicLayer(activity);
        assertEquals(3, restarted.getUnit());
        assertEquals(bar.getLength() / 2, restarted.getScale(), 0.01);
    }

    @Test
    public void snapshotLandsInMediaStoreWithItsShapes() throws Exception {
        openViewer();
        click(R.id.btn_measure);
        click(R.id.btn_line);
        // Taken before the snapshot so it can be compared with the saved item's name.
        String name = OptionPanel.getCustomedImgName();
        click(R.id.btn_snapshot);

        List<ImageManager.FileItem> items = new ImageManager(activity).query();
        assertEquals(1, items.size());
        assertEquals(name, items.get(0).getName());
        String path = items.get(0).getPath();
        assertTrue(lib().IsPrivatePicture(path));
        // Read with the frame size, since the snapshot is a camera frame.
        List<BaseShape> shapes = TpExifManager.ExtractShapeListFromFile(path, CamSdk.FRAME_W, CamSdk.FRAME_H,
                new TpExifManager.LayerInfo());
        assertEquals(1, shapes.size());
        assertEquals(TpConst.SHAPE_TYPE.TYPE_LINE, shapes.get(0).getType());
        PointF drawn = layer().getGraphicList().get(0).getKeyPoint().get(0).getPt();
        // Within one pixel of where the line is drawn on screen.
        assertEquals(drawn.x, shapes.get(0).getKeyPoint().get(0).getPt().x, 1f);
    }
}
