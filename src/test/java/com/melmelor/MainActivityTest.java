/*
 * Robolectric tests that run MainActivity on a landscape tablet screen. One test checks the tab
 * buttons, the pages they show and the text of the info page; the other checks that
 * KeyBoardHeightProvider reports zero while no keyboard is shown but a status bar is. Before each
 * test, the library and the simulated camera world are reset, so cameras or state left by an
 * earlier test cannot leak in.
 */
package com.melmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melmelor.toupview.BuildConfig;
import com.melmelor.toupview.R;
import com.melmelor.toupview.TpLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import camsdk.CamSdk;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MainActivityTest {
    /**
     * Each test must build the activity, because tearDown dereferences this without a null check.
     */
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() {
        // Fini is called before resetWorld and before any activity is built, so the new activity
        // starts from an uninitialised library over the default set of simulated cameras.
        TpLib.getInstance().Fini();
        CamSdk.resetWorld();
    }

    @After
    public void tearDown() {
        // Driving the activity to destroyed lets it release whatever it holds before the next test
        // builds a new one.
        mController.pause().stop().destroy();
    }

    @Test
    public void startsOnCameraListAndTabsSwitchPages() {
        // setup runs create, start, resume and visible, so the first page is already laid out when
        // the assertions run.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mController.get();
        View camList = activity.findViewById(R.id.grid_camlist);
        assertTrue(camList.isShown());
        assertTrue(activity.findViewById(R.id.btn_camlist).isActivated());
        // The main-view tab stays disabled while the activity starts on the camera list.
        assertFalse(activity.findViewById(R.id.btn_mainview).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_info).getVisibility());

        activity.findViewById(R.id.btn_filelist).performClick();
        // Idling runs the work the click posted to the main looper, so the page switch is complete
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.file_grid).isShown());
        assertFalse(camList.isShown());
        // The info tab shows only beside the camera list and the info page.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_info).getVisibility());

        // The camera list tab is clicked first because the info tab is hidden while the file list
        // is shown.
        activity.findViewById(R.id.btn_camlist).performClick();
        activity.findViewById(R.id.btn_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView info = activity.findViewById(R.id.copyRight);
        assertTrue(info.isShown());
        String text = info.getText().toString();
        assertTrue(text, text.startsWith("Version: V"));
        assertTrue(text, text.contains(BuildConfig.BUILD_TIME));
        assertTrue(text, text.endsWith(activity.getString(R.string.str_app_copyright)));
        assertTrue(activity.findViewById(R.id.btn_info).isActivated());
        assertFalse(activity.findViewById(R.id.btn_camlist).isActivated());
    }

    @Test
    public void keyboardHeightIsZeroWhileHiddenUnderAStatusBar() throws Exception {
        // Turning the status bar on gives the window a system inset that the provider must not
        // count as keyboard height.
        statusBar("STANDARD_STATUS_BAR");
        try {
            mController = Robolectric.buildActivity(MainActivity.class).setup();
            KeyBoardHeightProvider provider = new KeyBoardHeightProvider(mController.get());
            // A one-element array lets the lambda write the result; -1 makes a listener that never
            // fires fail the check against 0.
            int[] height = {-1};
            provider.setKeyBoardHeightListener(h -> height[0] = h);
            provider.start();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, height[0]);
            provider.stop();
        } finally {
            // Restored in finally, so a failed assertion still leaves the default behaviour for
            // whatever runs next.
            statusBar("NO_STATUS_BAR");
        }
    }

    /** Robolectric's system UI (not public) shows no status bar unless told to. */
    private static void statusBar(String behavior) throws Exception {
        // Uses reflection to call systemUiForDefaultDisplay().setStatusBarBehavior with the nested
        // StatusBarBehavior constant named by behavior.
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay"),
                "setStatusBarBehavior", ClassParameter.from(Class.forName(systemUi.getName() + "$StatusBarBehavior"),
                        ReflectionHelpers.getStaticField(systemUi, behavior)));
    }
}
