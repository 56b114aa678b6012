package com.obronex.eco2.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.activities.settings.MountingModeFragment;
import com.obronex.eco2.activities.settings.SettingsActivity;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.stubs.ThermostatStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The main screen's banners for the link and for what the thermostat reports; leaving pause from its banner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AlertsTest {

  @After
  public void leave() {
    // Switches off the thermostats and closes the screens this test made, so their timers and
    // listeners do not reach the next test.
    Ble.leave();
  }

  @Test
  public void weakSignalThenLostLink() throws Exception {
    Ble.ready();
    MainActivity main = Ble.mainScreen().get();
    ThermostatStub thermostat = Ble.pair(main, new ThermostatStub.State());

    // A signal of -95 must count as weak enough for the weak-connection banner.
    thermostat.setRssi(-95);
    String weak = main.getString(R.string.alerts_weak_connection_title);
    // The signal check runs on the app's own real-time timers, so this polls with real sleeps for
    // up to 15 s.
    assertTrue("weak", Ble.untilRealTime(() -> weak.equals(Ble.banner(main)), 15000));
    Phone.screenshot(main, "ble-5-weak");

    // Once the link drops the banner changes to "lost" and the model holds no thermostat.
    thermostat.dropLink();
    assertTrue("lost", Phone.until(() -> main.getString(R.string.alerts_lost_connection_title).equals(Ble.banner(main)), 3000));
    assertNull(Eco2Model.getThermostat());
  }

  @Test
  public void twoIdleMinutesDisconnect() throws Exception {
    Ble.ready();
    ActivityController<MainActivity> main = Ble.mainScreen();
    Ble.pair(main.get(), new ThermostatStub.State());
    // Two minutes of clock with no user action; the app must disconnect and start the main screen
    // again.
    Phone.idle(120_000);
    Intent[] back = new Intent[1];
    // The loop stores the intent it polls for in the array, since a lambda can't assign a local
    // variable.
    assertTrue(Ble.untilRealTime(() -> (back[0] = Phone.nextStarted()) != null, 3000));
    // Delivers that intent to the existing main screen instead of building a new one.
    main.newIntent(back[0]);
    assertTrue(Phone.until(() -> main.get().getString(R.string.alert_idle_title).equals(Ble.banner(main.get())), 3000));
    assertNull(Eco2Model.getThermostat());
  }

  @Test
  public void errorFlagsThenNotInstalledOpensMountingMode() throws Exception {
    Ble.ready();
    MainActivity main = Ble.mainScreen().get();
    ThermostatStub.State start = new ThermostatStub.State();
    // Sets bit 2 (value 4) of the error flags, which the banner must show as the error 3 title.
    start.errorFlags = 1 << 2;
    // No flags set, so once the error is dismissed the not-installed banner follows.
    start.flags = 0;
    Ble.pair(main, start);
    String notInstalled = main.getString(R.string.alerts_not_installed_title);
    assertTrue(Phone.until(() -> Ble.banner(main) != null, 3000));
    assertEquals(main.getString(R.string.alerts_error_3_title), Ble.banner(main));
    Phone.screenshot(main, "ble-5-error");

    // The alert icon dismisses the current alert and lets the next one show.
    main.findViewById(R.id.alert_icon).performClick();
    assertTrue(Phone.until(() -> notInstalled.equals(Ble.banner(main)), 3000));
    // Tapping the not-installed banner must open Settings on MountingModeFragment.
    main.findViewById(R.id.mainscreen_alert_banner_frame).performClick();
    Intent mounting = Phone.nextStarted();
    assertEquals(SettingsActivity.class.getName(), mounting.getComponent().getClassName());
    SettingsActivity settings = Phone.start(SettingsActivity.class, mounting);
    assertTrue(settings.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MountingModeFragment);
  }

  @Test
  public void pausedOnTheDeviceThenLeftFromItsBanner() throws Exception {
    Ble.ready();
    MainActivity main = Ble.mainScreen().get();
    ThermostatStub.State start = new ThermostatStub.State();
    start.mode = 5;
    ThermostatStub thermostat = Ble.pair(main, start);
    assertTrue("paused", Phone.until(() -> main.getString(R.string.alerts_pause_enabled_title).equals(Ble.banner(main)), 3000));
    Phone.screenshot(main, "ble-5-pause");

    main.findViewById(R.id.mainscreen_alert_banner_frame).performClick();
    // The banner asks before leaving pause; the yes button only exists once the overlay dialog is
    // showing.
    assertTrue("asked", Phone.until(() -> Ble.overlay(main, R.id.yes) != null, 3000));
    Ble.overlay(main, R.id.yes).performClick();
    Phone.idle(1000);
    // After yes, the fifth byte of the thermostat's plain settings data must read 1.
    assertEquals(1, thermostat.plain(R.string.uuid_settings)[4]);
  }
}
