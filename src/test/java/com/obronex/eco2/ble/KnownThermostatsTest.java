package com.obronex.eco2.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.activities.settings.SettingsActivity;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.communication.ble.BLEService;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.stubs.ThermostatStub;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Known thermostats. Settings adds a second one (the main screen finishes its pairing), the
 * device list shows the other one out of range and then in range and switches to it, and Settings
 * renames the connected one and forgets the other.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class KnownThermostatsTest {

  /**
   * The Settings screen opened last; leave closes it if the test stopped before doing so itself.
   */
  private ActivityController<SettingsActivity> settings;

  @After
  public void leave() {
    // Checked for null and destroyed so that leave neither fails nor destroys the screen twice.
    if (settings != null && !settings.get().isDestroyed()) {
      settings.pause().stop().destroy();
    }
    Ble.leave();
  }

  @Test
  public void listSwitchesSettingsRenamesForgetsAndAddsAnother() throws Exception {
    Ble.ready();
    ActivityController<MainActivity> screen = Ble.mainScreen();
    MainActivity main = screen.get();
    ThermostatStub.State kitchen = new ThermostatStub.State();
    kitchen.name = "Kitchen";
    ThermostatStub first = Ble.pair(main, kitchen);

    // Settings > thermostats > add: a second one in setup mode; the main screen takes the pairing over.
    openThermostatSettings(screen).findViewById(R.id.add_eco).performClick();
    assertTrue("add searches", Phone.until(() -> BLEService.getInstance().isScanning(), 3000));
    ThermostatStub.State bath = new ThermostatStub.State();
    // A second address and secret, so the two thermostats don't collide in BLEService.
    bath.address = "C0:FF:EE:00:00:02";
    bath.name = "Bath";
    bath.secret = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
    Ble.thermostat(bath);
    Intent[] back = new Intent[1];
    // Found, Settings hands the pairing back by starting the main screen; the lambda keeps that
    // intent.
    assertTrue("back to main", Phone.until(() -> (back[0] = Phone.nextStarted()) != null, 15000));
    // The intent carries flowState 2, the value the main screen gets for this handover.
    assertEquals(2, back[0].getIntExtra("flowState", -1));
    // Settings closes before the main screen takes the intent, as on a phone.
    settings.pause().stop().destroy();
    screen.newIntent(back[0]).resume();
    assertTrue("paired overlay", Phone.until(() -> Ble.overlay(main, R.id.paired_overlay_close) != null, 3000));
    Ble.overlay(main, R.id.paired_overlay_close).performClick();
    Phone.idle(500);
    Ble.overlay(main, R.id.added_overlay_right_btn).performClick();
    Phone.idle(1000);
    // The new one is now connected and remembered by its name.
    assertEquals(bath.address, ((BLEThermostat) Eco2Model.getThermostat()).getMacAddress());
    assertEquals("Bath", BLEService.getInstance().getKnownDevices().get(bath.address));

    // The kitchen one is out of range, listed grey; once back (its setup mode over) it is tapped.
    first.powerOff();
    // Its setup mode over, the next connect to it needs its stored secret rather than the setup
    // path.
    first.setSetupMode(false);
    // Tapping the system name opens the device list.
    main.findViewById(R.id.main_screen_system_name_container).performClick();
    Phone.idle(1000);
    RecyclerView list = main.findViewById(R.id.eco2_list);
    // The list holds only the thermostat not connected, the kitchen one.
    assertEquals(1, list.getAdapter().getItemCount());
    TextView row = list.getChildAt(0).findViewById(R.id.eco2_list_item_text);
    assertEquals("Kitchen", row.getText().toString());
    int grey = main.getColor(R.color.menutext_grey);
    // Out of range, its row uses the menutext_grey colour.
    assertEquals(grey, row.getCurrentTextColor());
    Phone.screenshot(main, "ble-4-out-of-range");
    // Back in range, the row's colour must change within 3 s, and only then is it tapped.
    first.inRange();
    assertTrue("in range", Phone.until(() -> ((TextView) list.getChildAt(0).findViewById(R.id.eco2_list_item_text))
        .getCurrentTextColor() != grey, 3000));
    list.getChildAt(0).performClick();
    // The switch has finished only when the model is authorized and holds the kitchen thermostat's
    // address.
    assertTrue("switched", Phone.until(() -> Eco2Model.isConnectedAndAuthorized()
        && kitchen.address.equals(((BLEThermostat) Eco2Model.getThermostat()).getMacAddress()), 15000));

    // Settings > thermostats: rename the connected one, forget the other after confirming.
    View thermostats = openThermostatSettings(screen);
    // Rename opens the name field; the done action commits the new name to the thermostat.
    thermostats.findViewById(R.id.rename_connected).performClick();
    EditText name = thermostats.findViewById(R.id.connected_name);
    name.setText("Den");
    name.onEditorAction(EditorInfo.IME_ACTION_DONE);
    Phone.idle(1000);
    // The new name must reach the connected thermostat's device name characteristic.
    assertEquals("Den", new String(first.plain(R.string.uuid_device_name), StandardCharsets.UTF_8).trim());
    RecyclerView known = thermostats.findViewById(R.id.thermostat_list);
    assertEquals("Bath", ((TextView) known.getChildAt(0).findViewById(R.id.devices_overview_item_left)).getText().toString());
    // The right-hand text of the Bath row starts forgetting it, which asks first.
    known.getChildAt(0).findViewById(R.id.devices_overview_item_text_right).performClick();
    Phone.idle(500);
    // Recreated by the system while it asks: the question keeps the name, and the page can ask again.
    settings.recreate();
    // After recreate the question belongs to the new Settings activity, so it is looked up there.
    Dialog confirm = Phone.dialog(settings.get());
    assertTrue(((TextView) confirm.findViewById(R.id.summary)).getText().toString().contains("Bath"));
    confirm.findViewById(R.id.cancel).performClick();
    // The list is looked up again because the old view belonged to the destroyed activity.
    known = settings.get().getFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.thermostat_list);
    known.getChildAt(0).findViewById(R.id.devices_overview_item_text_right).performClick();
    Phone.idle(500);
    confirm = Phone.dialog(settings.get());
    Phone.screenshot(confirm, "ble-4-forget");
    // Confirming leaves one known device, renamed "Den", takes Bath's secret away and empties the
    // list.
    confirm.findViewById(R.id.yes).performClick();
    Phone.idle(500);
    Map<String, String> knownDevices = BLEService.getInstance().getKnownDevices();
    assertEquals(1, knownDevices.size());
    assertEquals("Den", knownDevices.get(kitchen.address));
    assertNull(BLEService.getInstance().getSecret(bath.address));
    assertEquals(0, known.getAdapter().getItemCount());

    // Back on the main screen, it must show the new name.
    settings.pause().stop().destroy();
    screen.resume();
    Phone.idle(500);
    assertEquals("Den", ((TextView) main.findViewById(R.id.main_screen_system_name)).getText().toString());
  }

  /** Opens Settings from the main screen's menu and its thermostats page; returns that page's view. */
  private View openThermostatSettings(ActivityController<MainActivity> screen) {
    // The menu's settings entry starts Settings, which is built from that intent while the main
    // screen pauses, as on a phone.
    screen.get().findViewById(R.id.activity_main_left_settings).performClick();
    Intent open = Phone.nextStarted();
    screen.pause();
    settings = Robolectric.buildActivity(SettingsActivity.class, open).setup();
    // The thermostats entry swaps in its page; the returned view is that fragment's.
    settings.get().findViewById(R.id.settings_thermostats).performClick();
    Phone.idle(1000);
    return settings.get().getFragmentManager().findFragmentById(R.id.fragment_container).getView();
  }
}
