/*
 * Starts the app with a known thermostat already in its bootloader and checks the recovery path.
 * The device list marks its row with the alert icon, an overlay offers recovery, and the update
 * from the local server installs version 1.3. After that the app reconnects, reads revision "1.03"
 * and closes the overlay.
 */
package com.obronex.eco2.firmware;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.ble.Ble;
import com.obronex.eco2.stubs.FirmwareServerStub;
import com.obronex.eco2.stubs.ThermostatStub;
import com.obronex.eco2.view.overlays.OverlayDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A known thermostat found in its bootloader (bricked) is listed as such and recovered. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecoveryTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private FirmwareServerStub server;

  @After
  public void leave() {
    server.stop();
    Ble.leave();
  }

  @Test
  public void brickedThermostatIsListedAndRecovered() throws Exception {
    Updates.ready();
    ThermostatStub.State start = new ThermostatStub.State();
    start.setupMode = false;
    ThermostatStub thermostat = Updates.known(start);
    // Entered before the server is set up and before the app starts, so the app finds the
    // thermostat in its bootloader from the first scan.
    thermostat.enterBootloader();
    server = Updates.server(folder.getRoot(), "eco2", "1.3", thermostat.bootloader().firmware("1.3"));

    MainActivity main = Ble.mainScreen().get();
    RecyclerView list = main.findViewById(R.id.eco2_list);
    assertTrue("listed as bricked", Phone.until(() -> {
      // Only the rows the RecyclerView has attached are searched; a row counts as bricked when its
      // name matches and its alert icon is visible.
      for (int i = 0; i < list.getChildCount(); i++) {
        View row = list.getChildAt(i);
        if ("Living room".contentEquals(((TextView) row.findViewById(R.id.eco2_list_item_text)).getText())
            && row.findViewById(R.id.eco2_list_item_alert).getVisibility() == View.VISIBLE) {
          return true;
        }
      }
      return false;
    }, 10000));

    // The poll needs the button to be enabled, not just shown.
    assertTrue("recovery offered", Phone.until(() -> {
      View button = Ble.overlay(main, R.id.scan_recover_thermostat_overlay_left_btn);
      return button != null && button.isEnabled();
    }, 10000));
    Updates.screenshot(main, "firmware-3-offered");
    Ble.overlay(main, R.id.scan_recover_thermostat_overlay_left_btn).performClick();

    // The progress bar must appear within 3 seconds of the tap.
    assertTrue("updating", Phone.until(() -> Ble.overlay(main, R.id.firmware_update_progress) != null, 3000));
    assertTrue("recovered", Phone.until(() -> "1.3".equals(thermostat.bootloader().getApplicationRevision()), 20000));
    // Recovery counts as done only when all three hold: connected and authorised, the new revision
    // read, and no overlay left.
    assertTrue("reconnected", Phone.until(() -> Eco2Model.isConnectedAndAuthorized()
        && "1.03".equals(Eco2Model.getThermostat().getFirmwareRevision()) && !OverlayDialog.isShowing(main), 30000));
    Updates.screenshot(main, "firmware-3-recovered");
  }
}
