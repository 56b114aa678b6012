package com.obronex.eco2.ble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.communication.ble.BLEService;
import com.obronex.eco2.stubs.ThermostatStub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the Bluetooth job tests share: a fresh BLEService, stand-in thermostats and the main screen. */
public final class Ble {

  private static final List<ThermostatStub> THERMOSTATS = new ArrayList<>();
  private static final List<ActivityController<?>> SCREENS = new ArrayList<>();

  private Ble() {
  }

  /**
   * A phone ready for Bluetooth, with network location on (the app scans only then). BLEService is a process singleton holding the application and
   * adapter it was made with; each Robolectric test has new ones, so the old instance is dropped.
   */
  public static void ready() throws ReflectiveOperationException {
    Field instance = BLEService.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    Phone.ready();
    LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
  }

  /** A stand-in thermostat with the given start, in range. */
  static ThermostatStub thermostat(ThermostatStub.State start) {
    ThermostatStub thermostat = new ThermostatStub(start).inRange();
    THERMOSTATS.add(thermostat);
    return thermostat;
  }

  /**
   * After a test: its screens close and its thermostats are switched off, so that nothing of
   * theirs (timers, posted work, listeners in the app's singletons) reaches the next test.
   */
  public static void leave() {
    for (ThermostatStub thermostat : THERMOSTATS) {
      thermostat.powerOff();
    }
    THERMOSTATS.clear();
    for (ActivityController<?> screen : SCREENS) {
      if (!screen.get().isDestroyed()) {
        screen.pause().stop().destroy();
      }
    }
    SCREENS.clear();
  }

  /**
   * The main screen as the launcher opens it. On a cold start the app finishes its first instance
   * as it starts and opens a fresh one, which the system then shows; the first one goes away.
   */
  public static ActivityController<MainActivity> mainScreen() {
    ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN)).create().start();
    Intent again = Phone.nextStarted();
    SCREENS.add(first);
    if (again == null) {
      return first.postCreate(null).resume().visible();
    }
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, again).setup();
    first.stop().destroy();
    SCREENS.add(main);
    return main;
  }

  /**
   * A new thermostat put in setup mode near the main screen, paired through its pairing dialog;
   * the "paired" overlay that follows is closed as a user would (close, then done).
   */
  static ThermostatStub pair(MainActivity main, ThermostatStub.State start) {
    assertTrue("pairing searches", Phone.until(() -> BLEService.getInstance().isScanning(), 5000));
    ThermostatStub thermostat = thermostat(start);
    assertTrue("paired", Phone.until(Eco2Model::isConnectedAndAuthorized, 15000));
    assertTrue("paired overlay", Phone.until(() -> overlay(main, R.id.paired_overlay_close) != null, 3000));
    overlay(main, R.id.paired_overlay_close).performClick();
    Phone.idle(500);
    overlay(main, R.id.added_overlay_right_btn).performClick();
    Phone.idle(1000);
    return thermostat;
  }

  /** A view of the overlay dialog the main screen shows, or null. */
  public static <T extends View> T overlay(MainActivity main, int id) {
    Dialog dialog = Phone.dialog(main);
    return dialog == null ? null : (T) dialog.findViewById(id);
  }

  /** The title the main screen's alert banner shows, or null. */
  static String banner(MainActivity main) {
    View frame = main.findViewById(R.id.mainscreen_alert_banner_frame);
    return frame.getVisibility() == View.VISIBLE && frame.getAlpha() > 0
        ? ((TextView) frame.findViewById(R.id.alert_heading)).getText().toString() : null;
  }

  /** As Phone.until, for what comes from the app's own timers, which run in real time. */
  static boolean untilRealTime(BooleanSupplier condition, long maxMillis) throws InterruptedException {
    for (long waited = 0; !condition.getAsBoolean(); waited += 100) {
      if (waited >= maxMillis) {
        return false;
      }
      Thread.sleep(100);
      Phone.idle(100);
    }
    return true;
  }
}
