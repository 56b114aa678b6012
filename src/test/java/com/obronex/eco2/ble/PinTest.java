/*
 * Drives pairing with a thermostat stub whose PIN is set to 1234. The main screen starts with
 * Bluetooth ready, the test waits for the pairing dialog, and only then does it hand the stub its
 * state, so the dialog has to ask for the PIN. A wrong PIN must leave the model unauthorized and
 * bring up a new, empty PIN field; the right PIN must then connect and authorize. The pairing and
 * pinField helpers look the dialog up again on each call, so they give null until it exists and
 * see any replacement.
 */
package com.obronex.eco2.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.widget.EditText;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.stubs.ThermostatStub;
import com.obronex.eco2.view.overlays.InitialPairingDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Pairing a thermostat that has a PIN: a wrong PIN is refused and asked again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class PinTest {

  @After
  public void leave() {
    // Undoes Ble.ready from the start of the test; @After runs even when an assertion has failed.
    Ble.leave();
  }

  @Test
  public void wrongPinIsAskedAgainAndTheRightOneConnects() throws Exception {
    Ble.ready();
    ThermostatStub.State start = new ThermostatStub.State();
    start.pinSet = true;
    start.pin = 1234;
    MainActivity main = Ble.mainScreen().get();
    // Waits up to 5000 ms for the pairing dialog before the stub thermostat is made available.
    assertTrue(Phone.until(() -> pairing(main) != null, 5000));
    Ble.thermostat(start);
    assertTrue("PIN asked", Phone.until(() -> pinField(main) != null, 10000));

    EditText asked = pinField(main);
    // "1243" swaps the last two digits of the stub's 1234, so it has the right length and is still
    // wrong. No button is pressed; the test only sets the text and then waits.
    asked.setText("1243");
    Phone.idle(1000);
    assertFalse(Eco2Model.isConnectedAndAuthorized());
    // assertNotSame compares object identity, so this requires a new EditText rather than the old
    // one being cleared.
    assertNotSame("asked again", asked, pinField(main));
    assertEquals("", pinField(main).getText().toString());
    Phone.screenshot(pairing(main).getDialog(), "ble-2-pin-again");

    pinField(main).setText("1234");
    assertTrue("connected", Phone.until(Eco2Model::isConnectedAndAuthorized, 10000));
    assertTrue(Eco2Model.getThermostat().isPinSet());
  }

  private static DialogFragment pairing(MainActivity main) {
    Object dialog = main.getFragmentManager().findFragmentByTag("dialog");
    // instanceof is false for null, so a missing "dialog" tag gives null, and so does a different
    // dialog under the same tag.
    return dialog instanceof InitialPairingDialog ? (DialogFragment) dialog : null;
  }

  private static EditText pinField(MainActivity main) {
    DialogFragment pairing = pairing(main);
    return pairing == null ? null : (EditText) pairing.getDialog().findViewById(R.id.pin_overlay_pin_text);
  }
}
