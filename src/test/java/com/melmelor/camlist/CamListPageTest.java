/*
 * Tests the camera list page against the simulated camera world: the tiles and their previews, the
 * demo tile shown when no camera answers, sending station Wi-Fi settings to one camera, a tab
 * switch made before the first resume, and HorizonContainer laying out pages added after its first
 * layout. await polls a condition while running the main looper and sleeping in real time, so both
 * posted messages and background threads advance. start builds the activity and returns the camera
 * grid. pull runs the swipe-to-refresh action directly.
 */
package com.melmelor.camlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melmelor.MainActivity;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import camsdk.CamSdk;
import camsdk.Camera;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CamListPageTest {
    /**
     * Stays null in the pager test, which builds no activity; tearDown checks for that.
     */
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() {
        TpLib.getInstance().Fini();
        CamSdk.resetWorld();
    }

    @After
    public void tearDown() {
        if (mController != null)
            mController.pause().stop().destroy();
    }

    /**
     * After the deadline the condition is checked once more, so a condition met during the last
     * sleep still passes; otherwise the test fails with "timed out".
     */
    static void await(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    GridView start() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        // The extra idle runs work that setup posted, so the grid is filled before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return mController.get().findViewById(R.id.grid_camlist);
    }

    static CamListItem tile(GridView grid, int pos) {
        return (CamListItem) grid.getAdapter().getItem(pos);
    }

    /** The list as the user pulls it down. */
    static void pull(GridView grid) {
        // Assumes the grid's parent is the SwipeRefreshLayout, reads its refresh listener through
        // reflection and calls it directly, skipping the pull gesture.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) grid.getParent();
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void foundCamerasShowTheirTilesAndPreviewsInTurn() throws Exception {
        GridView grid = start();
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("SimCam 1080P", tile(grid, 0).getName());
        // The second tile's name is read from its rendered view, so this checks the grid's views
        // as well as the adapter data.
        assertEquals("SimCam 4K", ((TextView) grid.getChildAt(1).findViewById(R.id.txt_camName)).getText());
        // Previews come later than the tile list, so the first tile has none right after start.
        assertNull(tile(grid, 0).getPreview());

        // Allows up to eight seconds for both tiles to receive a preview.
        await(() -> tile(grid, 0).getPreview() != null && tile(grid, 1).getPreview() != null, 8000);
        // The preview is half the width of a simulated camera frame.
        assertEquals(CamSdk.FRAME_W / 2, tile(grid, 1).getPreview().getWidth());
    }

    @Test
    public void withoutCamerasTheDemoTileShowsUntilAPullFindsOne() {
        // With every simulated camera powered off, the page falls back to a single demo tile,
        // which has its own preview.
        for (Camera c : CamSdk.WORLD)
            c.powered = false;
        GridView grid = start();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("CameraDemo", tile(grid, 0).getName());
        assertNotNull(tile(grid, 0).getPreview());

        // Powering the second camera on and pulling the list replaces the demo tile instead of
        // adding beside it.
        CamSdk.WORLD.get(1).powered = true;
        pull(grid);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("SimCam 4K", tile(grid, 0).getName());
    }

    @Test
    public void staSetupSendsTheNetworkAndPasswordToTheTilesCamera() throws Exception {
        // The first camera is off during start, so it joins only at the pull and ends up after the
        // tile that was already known.
        Camera first = CamSdk.WORLD.get(0), second = CamSdk.WORLD.get(1);
        first.powered = false;
        GridView grid = start();
        first.powered = true;
        pull(grid);
        // Known tiles stay first, so the tile at position 1 is the camera at index 0.
        assertEquals("SimCam 1080P", tile(grid, 1).getName());
        // Taps the station setup button on the tile of the first camera.
        grid.getChildAt(1).findViewById(R.id.btn_setsta).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView networks = dialog.findViewById(R.id.list_wifi);
        // The list holds three networks plus a footer row, so a count of 4 means the scan has
        // finished.
        await(() -> networks.getAdapter().getCount() == 4, 3000); // three networks and the footer
        assertEquals("LabBench", networks.getAdapter().getItem(0));
        // Picks the first network, which opens the password page.
        networks.performItemClick(networks.getChildAt(0), 0, 0);
        PageInput page = dialog.findViewById(R.id.page_enterpassword);
        ((EditText) page.findViewById(R.id.input_password)).setText("slide2024");
        // OK becomes enabled only after the password is entered, so it is polled rather than
        // tapped at once.
        await(() -> dialog.findViewById(R.id.Title_RightBtn).isEnabled(), 3000);
        dialog.findViewById(R.id.Title_RightBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the tile's own camera receives the network name and password; the other camera's
        // fields stay null.
        assertEquals("LabBench", first.staSsid);
        assertEquals("slide2024", first.staPassword);
        assertNull(second.staSsid);
        // The camera leaves its access point: its tile goes until it answers on the new network.
        assertEquals(1, grid.getAdapter().getCount());
        // After the camera leaves its access point its tile disappears, so the count drops to one.
        // The test then waits up to twice the simulated rejoin time for it to answer again and
        // return as a second tile.
        await(() -> grid.getAdapter().getCount() == 2, 2 * CamSdk.REJOIN_MS);
        // The camera must now have an address in the station network's range.
        assertTrue(first.address.startsWith("203.0.113."));
    }

    @Test
    public void listHiddenBeforeItsFirstResumeShowsLaterAsUsual() {
        // A tab is chosen while the activity is started but not yet resumed.
        mController = Robolectric.buildActivity(MainActivity.class).create().start();
        // The file list tab is chosen while the activity is started but not yet resumed.
        mController.get().findViewById(R.id.btn_filelist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Resuming after the switch, and then returning to the camera list, must still fill it
        // with both cameras.
        mController.resume().visible();
        mController.get().findViewById(R.id.btn_camlist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = mController.get().findViewById(R.id.grid_camlist);
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void pagerLaidOutBeforeItsPagesTurnsToTheStartPageOnceTheyCome() {
        // The pager is tested alone, without an activity, by measuring and laying it out by hand.
        HorizonContainer pager = new HorizonContainer(RuntimeEnvironment.getApplication());
        // The start page is set before the pager has any pages.
        pager.setStartPage(1);
        // This first layout happens with no pages, so there is nothing yet to turn to.
        pager.layout(0, 0, 100, 50);
        for (int i = 0; i < 2; i++)
            pager.addView(new View(pager.getContext()), 100, 50);
        pager.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        // The second layout, after two 100-wide pages have been added and measured, must turn to
        // the start page.
        pager.layout(0, 0, 100, 50);
        // Page 1 of 100-wide pages means a scroll of 1 × 100 = 100.
        assertEquals(1, pager.getChildIndex());
        assertEquals(100, pager.getScrollX());
    }
}
