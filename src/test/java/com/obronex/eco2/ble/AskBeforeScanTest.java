/*
 * Checks the order the main screen follows before scanning when Bluetooth is off and fine location
 * is denied: first the system request to enable Bluetooth, then, after the screen resumes, an
 * explanation dialog, then the permission request, and only after the grant the scan. The test
 * plays the system's part by changing the shadow adapter and permissions and by calling
 * onRequestPermissionsResult itself.
 */
package com.obronex.eco2.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.communication.ble.BLEService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** With Bluetooth off and location not permitted, the main screen asks for both before it scans. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AskBeforeScanTest {

  @After
  public void leave() {
    // Closes this test's screens and thermostats, so nothing of theirs reaches the next test.
    Ble.leave();
  }

  @Test
  public void asksToEnableBluetoothThenExplainsLocationThenScans() throws Exception {
    Ble.ready();
    // Both are set after Ble.ready and before the screen exists, so its first check sees them.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ActivityController<MainActivity> main = Ble.mainScreen();
    Phone.idle(1000);
    // The first thing the screen asks for is to enable Bluetooth, through an activity started for
    // a result, and it must not scan yet.
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
        shadowOf(main.get()).getNextStartedActivityForResult().intent.getAction());
    assertFalse(BLEService.getInstance().isScanning());

    // The user allows it in the system's dialog, which covered the main screen meanwhile.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // Pausing and resuming plays the system dialog closing; the screen checks again on resume and
    // now reaches the location step.
    main.pause().resume();
    Phone.idle(1000);
    // Only an explanation so far; the scan must still wait.
    AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(explanation.isShowing());
    assertEquals(main.get().getString(R.string.alerts_location_permission_message),
        shadowOf(explanation).getMessage().toString());
    assertFalse(BLEService.getInstance().isScanning());

    // The positive button must lead to a runtime request for fine location.
    explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Phone.idle(100);
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // Robolectric does not deliver permission results, so the test grants the permission and hands
    // the result back with the request code the screen used.
    main.get().onRequestPermissionsResult(shadowOf(main.get()).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
    // With both granted the scan must start and the explanation must be gone.
    assertTrue("scans", Phone.until(() -> BLEService.getInstance().isScanning(), 3000));
    assertFalse(explanation.isShowing());
  }
}
