package com.obronex.eco2.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.TextView;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.communication.ble.BLEService;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.stubs.ThermostatStub;
import com.obronex.eco2.view.overlays.InitialPairingDialog;
import com.obronex.shared.view.ScrollSelectorView;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The first pairing of a new (setup mode, PIN-less) thermostat from the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class FirstPairingTest {

  @After
  public void leave() {
    // Closes this test's screens and switches off its thermostats.
    Ble.leave();
  }

  @Test
  public void pairingDialogFindsConnectsReadsAndRemembersTheThermostat() throws Exception {
    Ble.ready();
    ThermostatStub.State start = new ThermostatStub.State();
    start.name = "Kitchen";
    start.roomTemperature = 19.5f;
    start.setPoint = 22.5f;
    start.mode = 0;
    // Set to a language other than the app's, so the write checked below has to happen.
    start.language = "de";

    MainActivity main = Ble.mainScreen().get();
    // A new phone with no known thermostat must show the pairing dialog under the "dialog" tag.
    assertTrue("pairing offered", Phone.until(
        () -> main.getFragmentManager().findFragmentByTag("dialog") instanceof InitialPairingDialog, 5000));
    Phone.screenshot(main, "ble-1-searching");
    ThermostatStub thermostat = Ble.pair(main, start);
    Phone.screenshot(main, "ble-1-paired");

    // Pairing writes the app's language, here "en", in place of the thermostat's "de".
    assertEquals("en", new String(thermostat.plain(R.string.uuid_language), StandardCharsets.UTF_8).trim());
    assertEquals("Kitchen", ((TextView) main.findViewById(R.id.main_screen_system_name)).getText().toString());
    // The room temperature is shown with a comma and a degree sign.
    assertEquals("19,5\u00B0", ((TextView) main.findViewById(R.id.main_room_temp)).getText().toString());
    ScrollSelectorView setPoint = main.findViewById(R.id.set_point_selector);
    // The set-point selector must rest on the item for 22.5.
    assertEquals(22.5, (Double) setPoint.getAdapter().getItem(setPoint.getSelectedPosition()), 0.01);
    // Pairing must remember the thermostat under its address, with its name and its secret.
    assertEquals("Kitchen", BLEService.getInstance().getKnownDevices().get(start.address));
    assertArrayEquals(start.secret, BLEService.getInstance().getSecret(start.address));
  }

  /** A thermostat that leaves setup mode before its secret is read: the link is dropped instead of waiting for ever. */
  @Test
  public void aRefusedReadDuringSetupDropsTheLink() throws Exception {
    Ble.ready();
    Ble.mainScreen();
    assertTrue("pairing searches", Phone.until(() -> BLEService.getInstance().isScanning(), 5000));
    ThermostatStub thermostat = Ble.thermostat(new ThermostatStub.State());
    // Stops as soon as the model holds the BLEThermostat, before its secret can be read.
    stepUntil(() -> Eco2Model.getThermostat() instanceof BLEThermostat);
    // Leaving setup mode now makes the thermostat refuse the read; the model must let go of it
    // within 5 s.
    thermostat.setSetupMode(false);
    assertTrue("dropped", Phone.until(() -> Eco2Model.getThermostat() == null, 5000));
  }

  /** A model update while the thermostat is still being read after its default PIN (as the minute tick sends) lets the pairing finish. */
  @Test
  public void anUpdateDuringSetupLetsThePairingFinish() throws Exception {
    Ble.ready();
    Ble.mainScreen();
    assertTrue("pairing searches", Phone.until(() -> BLEService.getInstance().isScanning(), 5000));
    Ble.thermostat(new ThermostatStub.State());
    // Stops right after the default PIN is accepted, while the values are still being read.
    stepUntil(() -> Eco2Model.getThermostat() instanceof BLEThermostat && ((BLEThermostat) Eco2Model.getThermostat()).isPinCorrect());
    assertFalse("still reading", Eco2Model.isConnectedAndAuthorized());
    // The update the minute tick would send must not stop the pairing from completing.
    Eco2Model.notifyThermostatUpdateListeners();
    assertTrue("paired", Phone.until(Eco2Model::isConnectedAndAuthorized, 15000));
  }

  /** Runs the main looper's tasks one at a time until the condition holds. */
  private static void stepUntil(BooleanSupplier condition) {
    // Caps the loop at 100,000 tasks so a condition that never holds ends the test instead of
    // looping.
    for (int task = 0; task < 100000 && !condition.getAsBoolean(); task++) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    // Fails if the cap was reached with the condition still false.
    assertTrue(condition.getAsBoolean());
  }
}
