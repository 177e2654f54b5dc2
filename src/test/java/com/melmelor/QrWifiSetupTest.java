/*
 * Tests the Wi-Fi setup that starts from a QR code. The first test taps the QR button and runs
 * ScanActivity with the intent MainActivity started. It feeds that activity a frame containing a
 * Wi-Fi code and returns the result. It then confirms the dialog and brings up simulated networks
 * to see which one the process binds to. The second test checks that, once the camera permission
 * is refused, tapping the button asks for permissions again instead of opening the scanner.
 */
package com.melmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiNetworkAgentSpecifier;
import android.os.Looper;
import android.widget.TextView;

import com.melmelor.activity.ScanActivity;
import com.melmelor.activity.ScanActivityTest;
import com.melmelor.toupview.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class QrWifiSetupTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    @After
    public void destroy() {
        // MainActivity keeps its page in a static field that only onDestroy resets.
        controller.pause().stop().destroy();
    }

    @Test
    public void scannedWifiCodeIsConfirmedAndThatNetworkRequested() throws Exception {
        // The permission is granted before setup, so the QR button finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = controller.setup().get();
        main.findViewById(R.id.btn_qr).performClick();
        // Popping the started intent both checks the target class and keeps the intent, which is
        // later used to build ScanActivity and to deliver its result.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<ScanActivity> scanner = Robolectric.buildActivity(ScanActivity.class, started.intent);
        ScanActivity scan = scanner.setup().get();
        Camera camera = ScanActivityTest.startCamera(scan);
        // The frame carries a code in the Wi-Fi QR text form: S gives the SSID, T the security
        // type and P the password.
        shadowOf(camera).invokePreviewCallback(ScanActivityTest.frame(camera, "WIFI:S:lab;T:WPA;P:secret;;"));
        // Decoding happens on the decoder's worker, so the result can be checked only after that
        // worker has finished.
        ScanActivityTest.awaitDecode(scan);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals("lab", result.getStringExtra(ScanActivity.EXTRA_SSID));
        assertEquals("secret", result.getStringExtra(ScanActivity.EXTRA_PASSWORD));
        // The scanner is destroyed before its result is delivered, as it would be after it
        // finishes.
        scanner.pause().stop().destroy();

        // Hands the scanner's result back to MainActivity the way the system returns an activity
        // result.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation names the scanned SSID between quotes and spaces, and OK on it is what
        // starts the network request.
        assertTrue(((TextView) confirm.findViewById(R.id.editNote_text)).getText().toString().contains("' lab '"));
        confirm.findViewById(R.id.btn_ok).performClick();

        // Networks come up: only the WPA2 network named lab answers the request, and the app binds to it.
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // The distinct ids make the two networks distinct objects, so the final assertEquals can
        // tell which one was bound.
        Network other = ShadowNetwork.newInstance(11), lab = ShadowNetwork.newInstance(12);
        shadowOf(connectivity).setNetworkCapabilities(other, wifi("other"));
        shadowOf(Looper.getMainLooper()).idle();
        // A Wi-Fi network with another SSID must not satisfy the request, so nothing is bound yet.
        assertNull(connectivity.getBoundNetworkForProcess());
        shadowOf(connectivity).setNetworkCapabilities(lab, wifi("lab"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the network whose capabilities carry the scanned SSID gets bound for the whole
        // process.
        assertEquals(lab, connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void withoutCameraPermissionScannerIsNotStartedAndPermissionsAskedAgain() {
        // The camera permission is denied before setup, so the request made at start is left
        // unanswered until the test dismisses it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = controller.setup().get();
        // The user dismisses the request made at start.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // The tap happens after the start-up request has been popped, so any request found now
        // comes from this tap.
        main.findViewById(R.id.btn_qr).performClick();

        // The next started intent must be a permission request, and no intent after it, so
        // ScanActivity was not started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.CAMERA));
    }

    /**
     * Builds capabilities that look like a WPA-PSK Wi-Fi network whose specifier carries the given
     * SSID, wrapped in quotes as WifiConfiguration.SSID expects for a text name.
     */
    private static NetworkCapabilities wifi(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.BSSID = "02:00:00:00:00:01";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(new WifiNetworkAgentSpecifier(config, ScanResult.UNSPECIFIED, true))
                .build();
    }
}
