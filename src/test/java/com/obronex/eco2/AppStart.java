package com.obronex.eco2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;

import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.communication.ble.BLEService;
import com.obronex.eco2.stubs.ThermostatStub;
import com.obronex.eco2.view.overlays.InitialPairingDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from the launcher as a phone would, on its first (cold) launch with no thermostat
 * paired yet, on a phone-sized screen, and follows it to the main screen. Each screen reached is
 * written to target/screens/ (NUMBER-SCREEN.png). Run it alone with {@code mvn -q test -Dtest=AppStart}.
 *
 * <p>It is also the test of the cold-start job: the splash hands over to the main screen, which
 * offers the first pairing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

  private ThermostatStub thermostat;

  @Test
  public void coldFirstLaunchReachesMainScreenWithPairing() throws Exception {
    Phone.ready();
    // One stand-in thermostat in range, not in setup mode, so the pairing waits for it; the app
    // scans only with network location on.
    final ThermostatStub.State nearby = new ThermostatStub.State();
    nearby.setupMode = false;
    thermostat = new ThermostatStub(nearby).inRange();
    shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
        .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    final String pkg = RuntimeEnvironment.getApplication().getPackageName();
    final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
    final ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
    assertNotNull("no launcher activity", found);
    launcher.setClassName(pkg, found.activityInfo.name);

    Activity screen = Phone.start(Class.forName(found.activityInfo.name).asSubclass(Activity.class), launcher);
    int n = 1;
    Phone.screenshot(screen, n + "-" + screen.getClass().getSimpleName());
    // Each screen the app starts is started in turn, until one starts no other.
    for (Intent next; (next = waitForNextStarted()) != null; ) {
      screen = Phone.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
      Phone.idle(500);
      Phone.screenshot(screen, ++n + "-" + screen.getClass().getSimpleName());
    }

    assertEquals(MainActivity.class, screen.getClass());
    final DialogFragment pairing = (DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
    assertTrue("the main screen offers pairing", pairing instanceof InitialPairingDialog);
    Phone.screenshot(pairing.getDialog(), ++n + "-" + pairing.getClass().getSimpleName());
  }

  /** BLEService outlives each test's app: the pairing's scan and listener go with the test. */
  @After
  public void leave() {
    thermostat.powerOff();
    BLEService.getInstance().stopScan();
    BLEService.getInstance().subscribers.clear();
  }

  private static Intent waitForNextStarted() {
    for (int i = 0; i < 5; i++) {
      final Intent next = Phone.nextStarted();
      if (next != null) {
        return next;
      }
      Phone.idle(1000);
    }
    return null;
  }
}
