/*
 * Tests the popup for adding a camera by address. setUp starts MainActivity over a fresh simulated
 * camera world, taps the add button and keeps the popup that opens. enter types keys on the
 * popup's number pad, checks that the address field echoes them and taps Add. tip reads the
 * message of the latest dialog. The tests cover malformed input, an address with no camera, and a
 * subnet scan that adds a third tile.
 */
package com.melmelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melmelor.MainActivity;
import com.melmelor.camlist.CamListItem;
import com.melmelor.toupview.R;
import com.melmelor.toupview.TpLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import camsdk.CamSdk;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddCamPopWindowTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private PopupWindow mPopup;

    @Before
    public void setUp() {
        TpLib.getInstance().Fini();
        CamSdk.resetWorld();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mActivity.findViewById(R.id.btn_add).performClick();
        idle();
        // The latest popup is the one the add button just opened, and every helper and test works
        // through this reference.
        mPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types on to the popup's number pad ('.' is its dot key, pressed twice for '/') and taps Add. */
    void enter(String keys) {
        // The pad is driven by key index: '1' to '9' map to 0 to 8, '0' to 10 and '.' to
        // DOT_INDEX, so "19" presses 0 then 8.
        SoftKeyboard pad = mPopup.getContentView().findViewById(R.id.keyboard);
        for (char k : keys.toCharArray())
            pad.performClick(k == '.' ? SoftKeyboard.DOT_INDEX : k == '0' ? 10 : k - '1');
        // Two dots show as '/', so typing "0..24" must leave the field ending in "0/24"; this
        // checks the key mapping before Add is tapped.
        assertTrue(((TextView) mPopup.getContentView().findViewById(R.id.tv_ipaddress)).getText().toString().endsWith(keys.replace("..", "/")));
        // Add is tapped here, and the idle that follows lets the popup show its tip or start
        // searching.
        mPopup.getContentView().findViewById(R.id.Title_RightBtn).performClick();
        idle();
    }

    String tip() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editNote_text)).getText().toString();
    }

    @Test
    public void badlyFormedAddressesAreRefused() {
        // An address with only three groups must be refused as badly formed.
        enter("192.0.2");
        assertEquals(mActivity.getString(R.string.str_error_format), tip());
        ShadowDialog.getLatestDialog().dismiss();
        // A leading dot and a group of 256, above 255, must also be refused, and the first tip is
        // closed before this attempt.
        enter(".256");
        assertEquals(mActivity.getString(R.string.str_error_format), tip());
        // A refusal leaves the popup open for another try.
        assertTrue(mPopup.isShowing());
    }

    @Test
    public void anAddressWithoutCameraIsNotFound() {
        // A well-formed single address with no camera behind it produces the not-found tip instead
        // of the format tip.
        enter("198.51.100.99");
        assertEquals(mActivity.getString(R.string.str_error_notfound), tip());
    }

    @Test
    public void theCameraFoundInTheSubnetJoinsTheList() throws Exception {
        GridView grid = mActivity.findViewById(R.id.grid_camlist);
        // Two cameras are found at start, so a third tile proves the popup added one.
        assertEquals(2, grid.getAdapter().getCount());
        // A subnet entered with a /24 prefix asks the popup to search every address in it, and a
        // progress bar shows while it does.
        enter("198.51.100.0..24");
        assertEquals(View.VISIBLE, mPopup.getContentView().findViewById(R.id.ProgressBar).getVisibility());

        // The popup waits five seconds for the camera to answer, then closes.
        for (int i = 0; i < 140 && mPopup.isShowing(); i++) {
            // At most 140 rounds of 50 ms, about seven seconds, cover the five-second wait, and
            // the real sleep lets the search threads run.
            Thread.sleep(50);
            idle();
        }
        assertFalse(mPopup.isShowing());
        assertEquals(3, grid.getAdapter().getCount());
        // The new camera's tile is appended after the existing ones, at position 2.
        assertEquals("SimCam Lite", ((CamListItem) grid.getAdapter().getItem(2)).getName());
        // The list hears the cameras again: the first tile's preview is refreshed.
        Bitmap shown = ((CamListItem) grid.getAdapter().getItem(0)).getPreview();
        // Compares bitmap identity, polling up to 100 rounds of 50 ms until the first tile
        // receives a new preview object.
        for (int i = 0; i < 100 && ((CamListItem) grid.getAdapter().getItem(0)).getPreview() == shown; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotSame(shown, ((CamListItem) grid.getAdapter().getItem(0)).getPreview());
    }
}
