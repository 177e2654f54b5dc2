/*
 * Tests ScanActivity's QR decoder by reaching its private parts through reflection: the decoder
 * object, its camera and its worker executor. startCamera stands in for the window system by
 * creating the scan surface. frame builds an NV21 preview frame, optionally with a QR code in it.
 * awaitDecode waits for the decoder's worker to finish. These helpers are public and static
 * because QrWifiSetupTest uses them too. The tests check that a blank frame leads to a request for
 * another frame and no result, and that a recreated surface still decodes.
 */
package com.melmelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melmelor.toupview.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ScanActivityTest {
    /**
     * Each test gets its own controller, which is destroyed after the test.
     */
    private final ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class);

    @After
    public void destroy() {
        controller.pause().stop().destroy();
    }

    @Test
    public void frameWithoutCodeAsksForNextFrameAndReturnsNothing() throws Exception {
        ScanActivity scan = controller.setup().get();
        Camera camera = startCamera(scan);
        // Keeps the callback the decoder registered on the shadow camera, so it can be fed a frame
        // directly.
        Camera.PreviewCallback requested = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
        // The one-shot request is used up by the frame it delivers.
        camera.setPreviewCallback(null);
        // The frame is delivered straight to the kept callback, as the camera does for a one-shot
        // request, after the callback slot has been cleared.
        requested.onPreviewFrame(frame(camera, null), camera);
        awaitDecode(scan);

        // Finding the same callback installed again shows that the decoder asked for the next
        // frame after failing to find a code.
        assertSame(requested, ReflectionHelpers.getField(shadowOf(camera), "previewCallback"));
        assertFalse(scan.isFinishing());
        // No result was set, so the activity still has the default RESULT_CANCELED and no result
        // intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertNull(shadowOf(scan).getResultIntent());
    }

    @Test
    public void scannerStillAnswersAfterItsSurfaceIsCreatedAgain() throws Exception {
        ScanActivity scan = controller.setup().get();
        startCamera(scan);
        // Leaving the screen destroys the surface; coming back creates it again.
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) scan.findViewById(R.id.scan_view)).getFakeSurfaceHolder();
        // Every registered callback hears surfaceDestroyed, as when the screen is left;
        // startCamera then creates the surface again.
        for (SurfaceHolder.Callback callback : surface.getCallbacks())
            callback.surfaceDestroyed(surface);
        // The camera is read again after the surface is recreated, because the decoder may have
        // opened a new one.
        Camera camera = startCamera(scan);
        shadowOf(camera).invokePreviewCallback(frame(camera, "WIFI:S:lab;T:WPA;P:secret;;"));
        awaitDecode(scan);

        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
    }

    /** Plays the window system: the scan view's surface is created with the view's size. */
    public static Camera startCamera(ScanActivity scan) {
        SurfaceView view = scan.findViewById(R.id.scan_view);
        // This holder reports the scan view's laid-out size as its surface frame, so the activity
        // sees a real surface size.
        SurfaceHolder surface = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, view.getWidth(), view.getHeight());
            }
        };
        // Calls surfaceCreated on the callbacks the activity registered on the view's own fake
        // holder, passing the sized holder.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface);
        // Returns the camera the decoder opened, so tests can invoke its preview callback.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "mZXingDecoder"), "mCamera");
    }

    /** An NV21 preview frame, white, with a QR code of text (when not null) at its centre. */
    public static byte[] frame(Camera camera, String text) throws Exception {
        // The frame takes the camera's current preview size, so its length and layout match what
        // the decoder expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luma plane followed by half as many interleaved chroma bytes; a
        // 640×480 preview needs 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 0xff makes every luma byte white, giving the quiet background a QR code needs.
        Arrays.fill(nv21, (byte) 0xff);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 100, 100);
            // Centres the code; a 640-wide preview and a 100-wide matrix give left = (640 - 100) /
            // 2 = 270.
            int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++)
                for (int x = 0; x < code.getWidth(); x++)
                    if (code.get(x, y))
                        nv21[(top + y) * size.width + left + x] = 0;
        }
        return nv21;
    }

    /** Waits until the decoder's worker has handled every frame handed to it. */
    public static void awaitDecode(ScanActivity scan) throws Exception {
        // Reads the decoder's worker executor through reflection.
        ExecutorService worker = ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "mZXingDecoder"), "EXECUTOR");
        // An empty task is queued behind the frames' work; get returns once it has run, or throws
        // after ten seconds and fails the test.
        worker.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }
}
