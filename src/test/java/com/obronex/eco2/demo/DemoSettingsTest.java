/*
 * Walks the settings screens from the main screen with open and back, which click a view and
 * assert the toolbar title; open also takes a screenshot. The first test changes the restrictions
 * (child lock, limits, PIN with one mismatch) and the advanced options, then visits information,
 * EULA, licenses and help. It ends by turning mounting mode off, which drops the thermostat and
 * starts the main screen. The second test recreates the settings activity at several depths and
 * checks that the title, the checked option and an open dialog survive. A disconnect must then
 * finish the newest instance only.
 */
package com.obronex.eco2.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.activities.settings.SettingsActivity;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.model.thermostat.properties.Orientation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Every settings screen opened with its title and left with back; each change lands in the demo. */
public class DemoSettingsTest extends DemoBase {

  /**
   * The instance all helpers act on; the second test reassigns it after each recreate, because the
   * old instance has been replaced.
   */
  private SettingsActivity settings;

  @Test
  public void everyScreenWithTitleBackAndChanges() {
    click(main.get(), R.id.activity_main_left_settings);
    settings = follow(SettingsActivity.class);
    assertEquals(settings.getString(R.string.settings), text(settings, R.id.toolbar_title));

    open(R.id.settings_thermostats, R.string.menu_thermostats, "thermostats");
    assertEquals("Example demo", text(settings, R.id.connected_name));
    // In the demo the connected thermostat's rename control is disabled.
    assertFalse(settings.findViewById(R.id.rename_connected).isEnabled());
    back(R.string.settings);

    open(R.id.settings_restrictions, R.string.settings_menu_restrictions, "restrictions");
    click(settings, R.id.restrict_child_lock_switch);
    // Negative dy drags up and positive down; the demo's limits are checked afterwards as 6.5 and
    // 27.5.
    drag(settings.findViewById(R.id.restrict_min_value), -40);
    drag(settings.findViewById(R.id.restrict_max_value), 40);
    // The use-PIN switch is opened like a screen because clicking it shows the change-PIN screen,
    // which the title assert confirms.
    open(R.id.restrict_use_pin_switch, R.string.settings_restrictions_change_pin, "change_pin");
    // After the first 1234 the screen asks for it again. A mismatching 1243 sends it back to the
    // first entry, and 1234 twice finishes and returns to restrictions.
    type("1234");
    assertEquals(settings.getString(R.string.settings_restrictions_change_pin_reenter_pin), text(settings, R.id.pin_pref_summary));
    type("1243");
    assertEquals(settings.getString(R.string.settings_restrictions_change_pin_enter_pin), text(settings, R.id.pin_pref_summary));
    type("1234");
    type("1234");
    assertEquals(settings.getString(R.string.settings_menu_restrictions), text(settings, R.id.toolbar_title));
    back(R.string.settings);
    assertTrue(demo.isChildLock() && demo.isPinSet());
    // The PIN is stored as one byte per digit value, not as character codes.
    assertArrayEquals(new byte[] {1, 2, 3, 4}, demo.getPin());
    assertEquals(6.5f, demo.getMin(), 0);
    assertEquals(27.5f, demo.getMax(), 0);

    open(R.id.settings_advanced, R.string.settings_menu_advanced, "advanced");
    open(R.id.advanced_reaction_time, R.string.settings_advanced_reaction_time, "reaction_time");
    // The options are found by view ids equal to their labels' string resource ids; the second
    // test relies on the same thing when it reads the checked button.
    click(settings, R.string.settings_advanced_reaction_time_quick);
    back(R.string.settings_menu_advanced);
    open(R.id.advanced_thermostat_orientation, R.string.settings_advanced_thermostat_orientation, "orientation");
    click(settings, R.string.settings_advanced_thermostat_orientation_vertical);
    back(R.string.settings_menu_advanced);
    // Back on the advanced screen, the summary shows the quick choice.
    assertEquals(settings.getString(R.string.settings_advanced_reaction_time_quick), text(settings, R.id.advanced_reaction_time_summary));
    click(settings, R.id.advanced_display_rotation_switch);
    click(settings, R.id.advanced_adaptive_switch);
    drag(settings.findViewById(R.id.advanced_frost_value), -40);
    // Choosing quick leaves isReactionTime false.
    assertFalse(demo.isReactionTime());
    assertEquals(Orientation.VERTICAL, demo.getThermostatOrientation());
    // The display orientation is vertical after the display rotation switch was clicked.
    assertEquals(Orientation.VERTICAL, demo.getDisplayOrientation());
    // The adaptive switch is what makes isForecast true.
    assertTrue(demo.isForecast());
    assertEquals(6.5f, demo.getFrost(), 0);
    back(R.string.settings);

    open(R.id.settings_system_information, R.string.settings_menu_system_information, "system_information");
    back(R.string.settings);
    open(R.id.settings_eula, R.string.settings_menu_eula, "eula");
    // The licenses screen opens from the EULA screen, so it takes two backs to reach settings.
    open(R.id.settings_open_source, R.string.settings_open_source_licenses, "open_source");
    back(R.string.settings_menu_eula);
    back(R.string.settings);
    open(R.id.settings_help, R.string.settings_menu_help, "help");
    back(R.string.settings);

    open(R.id.settings_advanced, R.string.settings_menu_advanced, "advanced");
    open(R.id.advanced_thermostat_mounting_mode, R.string.settings_advanced_thermostat_mounting_mode, "mounting_mode");
    // Switching mounting off asks first; yes leaves the demo unmounted, clears the model's
    // thermostat and starts the main screen.
    click(settings, R.id.install_switch);
    Dialog ask = Phone.dialog(settings);
    shot(ask, "mounting_mode_dialog");
    clickIn(ask, R.id.yes);
    assertFalse(demo.isMounted());
    assertNull(Eco2Model.getThermostat());
    assertEquals(MainActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
  }

  /** Settings recreated by the system (as on a configuration change) on each kind of screen and overlay. */
  @Test
  public void recreatedScreensKeepTheirTitleOptionsAndActions() {
    click(main.get(), R.id.activity_main_left_settings);
    main.pause();
    // Built from the intent the main screen started; first keeps the instance that recreate
    // replaces.
    ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, Phone.nextStarted()).setup();
    SettingsActivity first = screen.get();
    settings = screen.recreate().get();
    assertEquals(settings.getString(R.string.settings), text(settings, R.id.toolbar_title));
    // Exactly one child means the recreated screen holds a single fragment view.
    assertEquals(1, ((ViewGroup) settings.findViewById(R.id.fragment_container)).getChildCount());

    open(R.id.settings_advanced, R.string.settings_menu_advanced, "recreated_advanced");
    open(R.id.advanced_reaction_time, R.string.settings_advanced_reaction_time, "recreated_reaction_time");
    settings = screen.recreate().get();
    assertEquals(settings.getString(R.string.settings_advanced_reaction_time), text(settings, R.id.toolbar_title));
    // Moderate is still checked because the second test changes nothing before the recreate.
    assertEquals(R.string.settings_advanced_reaction_time_moderate, ((RadioGroup) settings.findViewById(R.id.list)).getCheckedRadioButtonId());
    back(R.string.settings_menu_advanced);
    open(R.id.advanced_thermostat_mounting_mode, R.string.settings_advanced_thermostat_mounting_mode, "recreated_mounting_mode");
    click(settings, R.id.install_switch);
    // The mounting dialog is open while the screen is recreated and must come back with its title;
    // cancel then closes it.
    settings = screen.recreate().get();
    assertEquals(settings.getString(R.string.settings_advanced_thermostat_mounting_turn_off_title), text(Phone.dialog(settings), R.id.title));
    clickIn(Phone.dialog(settings), R.id.cancel);
    back(R.string.settings_menu_advanced);
    back(R.string.settings);

    open(R.id.settings_restrictions, R.string.settings_menu_restrictions, "recreated_restrictions");
    // After the recreate, change-PIN is opened from the new instance.
    settings = screen.recreate().get();
    open(R.id.restrict_use_pin_switch, R.string.settings_restrictions_change_pin, "recreated_change_pin");

    // A disconnect closes the settings shown, and no longer reaches the screen that was replaced.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(new Intent(BLEThermostat.BROADCAST_DISCONNECT_INTENT));
    assertTrue(settings.isFinishing());
    assertFalse(first.isFinishing());
  }

  private static String text(Dialog dialog, int id) {
    // Dialog counterpart of DemoBase's Activity-based text.
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  private void open(int id, int title, String screen) {
    // click waits 2500 ms, so the title is read after the screen has changed.
    click(settings, id);
    assertEquals(settings.getString(title), text(settings, R.id.toolbar_title));
    shot(settings, "settings_" + screen);
  }

  private void back(int title) {
    click(settings, R.id.toolbar_back);
    assertEquals(settings.getString(title), text(settings, R.id.toolbar_title));
  }

  private void type(String digits) {
    EditText pin = settings.findViewById(R.id.pin_pref_pin_text);
    // Appends the digits one at a time to the field's editable, so each digit is its own text
    // change, then waits 500 ms.
    for (char digit : digits.toCharArray()) {
      pin.getText().append(digit);
    }
    Phone.idle(500);
  }
}
