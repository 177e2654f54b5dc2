/*
 * Exercises TpLib, a singleton shared by every test, against the cameras of CamSdk.WORLD. Each
 * test shuts the library down, resets the world and starts it again, so no state carries over, and
 * it expects two cameras from enumeration. The tests cover the parameter table of the active
 * camera, auto-exposure and frame messages delivered to a main-looper handler, writing and reading
 * an arbitrary MakerNote in place, and which pictures count as private.
 */
package com.melmelor.toupview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melmelor.MainActivity;
import com.melmelor.file.TpExifManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import camsdk.CamSdk;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TpLibTest {
    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();
    /**
     * The same instance across tests, so setUp calls Fini before Init.
     */
    private final TpLib mLib = TpLib.getInstance();

    @Before
    public void setUp() {
        mLib.Fini();
        CamSdk.resetWorld();
        mLib.Init();
        assertEquals(2, mLib.EnumCams());
    }

    @After
    public void tearDown() {
        mLib.Fini();
    }

    @Test
    public void getParamTakesRangeDefaultValueAndPositionFromTheActiveCamerasTable() {
        mLib.ChangeActiveCamera(0);
        // Sets sharpness so that position and value can be checked together.
        mLib.SetValue(18, 37);
        TpParam sharpness = mLib.getParam(18);
        assertTrue(sharpness.bisAble);
        assertEquals(0, sharpness.imin);
        assertEquals(500, sharpness.imax);
        assertEquals(0, sharpness.idefault);
        assertEquals(37, sharpness.icurValue);
        assertEquals(5f, sharpness.fcoef, 0);
        // Matches 37 / 5 = 7.4 truncated to 7, with 5 being fcoef.
        assertEquals(7, sharpness.icurPos);
        // The cameras differ: the first sets white balance by temperature, the second by gains.
        assertTrue(mLib.getParam(4).bisAble);
        assertFalse(mLib.getParam(19).bisAble);
        mLib.ChangeActiveCamera(1);
        assertFalse(mLib.getParam(4).bisAble);
        assertTrue(mLib.getParam(19).bisAble);
        assertFalse(mLib.getParam(36).bisAble);
    }

    @Test
    public void autoExposureRaisesExposureTowardsAHigherTargetAndReportsIt() throws Exception {
        List<Message> got = new ArrayList<>();
        mLib.setCamCallback(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies each message, since the original is recycled once handled.
                got.add(Message.obtain(msg));
            }
        });
        mLib.ChangeActiveCamera(0);
        int before = mLib.GetValue(1);
        // Raises parameter 3, the exposure target, so auto exposure has to brighten.
        mLib.SetValue(3, 220);
        assertTrue(mLib.StartStream());
        assertTrue(mLib.IsAlive());
        // Up to 5 seconds of real time; each round sleeps and then runs the main looper so the
        // handler can collect messages.
        long end = System.currentTimeMillis() + 5000;
        Message exposure = null;
        while (exposure == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : got)
                if (m.what == 1387)
                    exposure = m;
        }
        // The reported exposure must be higher than before streaming.
        assertTrue(exposure.arg1 > before);
        Message frame = got.stream().filter(m -> m.what == TpConst.MSG_FRAME).findFirst().get();
        assertEquals(CamSdk.FRAME_W, ((Bitmap) frame.obj).getWidth());
    }

    File jpeg(String name) throws Exception {
        File file = mDir.newFile(name);
        // A small solid-colour picture whose width proves it still decodes after the note is
        // written.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void makerNoteIsWrittenInPlaceAndReadBack() throws Exception {
        File file = jpeg("a.jpg");
        // A freshly compressed JPEG carries no note.
        assertNull(mLib.ExtractExifFromFile(file.getPath()));
        byte[] note = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
        // Passes a scratch path in the temporary folder alongside the target file.
        mLib.SaveExifToFile(file.getPath(), new File(mDir.getRoot(), "scratch.jpg").getPath(), note);
        assertArrayEquals(note, mLib.ExtractExifFromFile(file.getPath()));
        // The file must still decode at its width of 64.
        assertEquals(64, BitmapFactory.decodeFile(file.getPath()).getWidth());
        // An arbitrary note does not make a picture private.
        assertFalse(mLib.IsPrivatePicture(file.getPath()));
    }

    @Test
    public void onlyPicturesMarkedByTheAppArePrivate() throws Exception {
        File plain = jpeg("plain.jpg"), marked = jpeg("marked.jpg");
        // Points the default directory at the temporary folder before saving the layer.
        MainActivity.mStrDefaultDir = mDir.getRoot().getPath();
        // An empty shape list is enough to mark the picture.
        TpExifManager.SaveWithLayer(64, 48, 64, 48, marked.getPath(), new ArrayList<>(), 1.0, 0);
        assertTrue(mLib.IsPrivatePicture(marked.getPath()));
        assertFalse(mLib.IsPrivatePicture(plain.getPath()));
    }
}
