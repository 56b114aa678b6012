package com.obronex.eco2.firmware;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.ble.Ble;
import com.obronex.eco2.communication.ble.BLEService;
import com.obronex.eco2.stubs.FirmwareServerStub;
import com.obronex.eco2.stubs.ThermostatStub;

import java.io.File;
import java.nio.file.Files;


/** What the firmware job tests share: a fresh app and phone, the firmware server and the overlay's views. */
final class Updates {

  private Updates() {
  }

  /** A phone ready for Bluetooth with location on, and a fresh BLEService and model. */
  static void ready() throws ReflectiveOperationException {
    Ble.ready();
    Eco2Model.initialize();
  }

  /** A thermostat paired in an earlier run: its name and secret are stored, and it is in range. */
  static ThermostatStub known(ThermostatStub.State state) {
    BLEService.getInstance().addToKnownDevices(state.address, state.name);
    BLEService.getInstance().storeSecret(state.address, state.secret);
    return new ThermostatStub(state).inRange();
  }

  /** Taps the device list's row of the given name once it is listed. */
  static boolean tapListed(Activity activity, String name) throws InterruptedException {
    RecyclerView list = activity.findViewById(R.id.eco2_list);
    View[] row = new View[1];
    boolean listed = Phone.until(() -> {
      for (int i = 0; i < list.getChildCount(); i++) {
        TextView text = list.getChildAt(i).findViewById(R.id.eco2_list_item_text);
        if (list.isShown() && text != null && name.contentEquals(text.getText())) {
          row[0] = list.getChildAt(i);
          return true;
        }
      }
      return false;
    }, 10000);
    return listed && row[0].performClick();
  }

  /** The firmware server stand-in on the app's address, serving one firmware of a model. */
  static FirmwareServerStub server(File folder, String model, String version, String cyacd) throws Exception {
    File dir = new File(folder, model);
    dir.mkdirs();
    Files.writeString(new File(dir, version + ".cyacd").toPath(), cyacd);
    FirmwareServerStub server = new FirmwareServerStub(folder, FirmwareServerStub.DEFAULT_PORT);
    server.start();
    return server;
  }

  /**
   * From the device list to a connected thermostat and its firmware banner tapped; returns the
   * question's button that starts the update. Pictures as SHOTS-banner and SHOTS-asked.
   */
  static View offeredUpdate(MainActivity main, String name, String shots) throws InterruptedException {
    assertTrue("listed", tapListed(main, name));
    assertTrue("connected", Phone.until(Eco2Model::isConnectedAndAuthorized, 30000));
    TextView banner = main.findViewById(R.id.alert_heading);
    assertTrue("banner", Phone.until(() -> banner.isShown()
        && banner.getText().toString().equals(main.getString(R.string.alerts_firmware_available_title)), 10000));
    screenshot(main, shots + "-banner");
    main.findViewById(R.id.mainscreen_alert_banner_frame).performClick();
    assertTrue("asked", Phone.until(() -> Ble.overlay(main, R.id.updatestart_overlay_left_btn) != null, 3000));
    screenshot(main, shots + "-asked");
    return Ble.overlay(main, R.id.updatestart_overlay_left_btn);
  }

  /** A picture of the overlay if one shows, else of the screen, once it is laid out. */
  static void screenshot(Activity activity, String name) {
    Phone.idle(50);
    Dialog overlay = Phone.dialog(activity);
    if (overlay != null) {
      Phone.screenshot(overlay, name);
    } else {
      Phone.screenshot(activity, name);
    }
  }
}
