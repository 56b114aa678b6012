/*
 * Checks three ways a firmware update can fail, using a known thermostat stub and a firmware
 * server on the app's address. Every test starts from the same setup: a thermostat out of setup
 * mode, paired in an earlier run and in range, and a server whose eco2 folder holds version 1.3
 * built by the thermostat's bootloader. The tests break the download by deleting that file, break
 * the transfer by dropping the bootloader's links, or stop it by destroying the activity. In the
 * last case the next start must offer the update again and finish it.
 */
package com.obronex.eco2.firmware;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.ble.Ble;
import com.obronex.eco2.stubs.FirmwareServerStub;
import com.obronex.eco2.stubs.ThermostatStub;
import com.obronex.eco2.view.ObronexProgressBar;
import com.obronex.eco2.view.overlays.OverlayDialog;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** A failed download or transfer, and an update stopped by the app's pause and retried at the next start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmwareUpdateFailureTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Created in each setup and stopped after each test, so every test gets its own server.
   */
  private FirmwareServerStub server;
  private ThermostatStub thermostat;

  @Before
  public void knownThermostatWithAnOlderFirmware() throws Exception {
    Updates.ready();
    ThermostatStub.State start = new ThermostatStub.State();
    start.setupMode = false;
    thermostat = Updates.known(start);
    server = Updates.server(folder.getRoot(), "eco2", "1.3", thermostat.bootloader().firmware("1.3"));
  }

  @After
  public void leave() {
    server.stop();
    Ble.leave();
  }

  /**
   * True once the update overlay's progress bar is past 0.3, so the transfer is under way before a
   * test breaks it; waits up to 20 seconds.
   */
  private boolean writing(MainActivity main) throws InterruptedException {
    return Phone.until(() -> {
      ObronexProgressBar bar = Ble.overlay(main, R.id.firmware_update_progress);
      return bar != null && bar.getProgress() > 0.3f;
    }, 20000);
  }

  @Test
  public void aFailedDownloadClosesTheUpdateAndKeepsTheThermostat() throws Exception {
    MainActivity main = Ble.mainScreen().get();
    View update = Updates.offeredUpdate(main, "Living room", "firmware-2");
    // Updates.server wrote eco2/1.3.cyacd into the folder, so deleting it before the tap makes the
    // download fail.
    new File(folder.getRoot(), "eco2/1.3.cyacd").delete();
    update.performClick();
    assertTrue("closed", Phone.until(() -> !OverlayDialog.isShowing(main), 10000));
    // Waits after the overlay closes so that a late disconnect would still show in the check
    // below.
    Phone.idle(3000);
    assertTrue("still connected", Eco2Model.isConnectedAndAuthorized());
  }

  @Test
  public void aLostLinkDuringTheTransferEndsInTheFailedOverlay() throws Exception {
    MainActivity main = Ble.mainScreen().get();
    Updates.offeredUpdate(main, "Living room", "firmware-2").performClick();
    assertTrue("writing", writing(main));
    thermostat.bootloader().dropLinks();
    assertTrue("failed overlay", Phone.until(() -> Ble.overlay(main, R.id.updatefail_overlay_left_btn) != null, 5000));
    Updates.screenshot(main, "firmware-2-transfer-failed");
    Ble.overlay(main, R.id.updatefail_overlay_left_btn).performClick();
    assertTrue("closed", Phone.until(() -> !OverlayDialog.isShowing(main), 3000));
    // No application revision means the broken transfer left no firmware on the thermostat.
    assertNull(thermostat.bootloader().getApplicationRevision());
  }

  @Test
  public void anUpdateStoppedByThePauseIsOfferedAgainOnTheNextStart() throws Exception {
    ActivityController<MainActivity> main = Ble.mainScreen();
    Updates.offeredUpdate(main.get(), "Living room", "firmware-2").performClick();
    assertTrue("writing", writing(main.get()));
    main.pause().stop().destroy();
    Phone.idle(30000); // longer than a quick return, which would reconnect
    // Destroying the activity mid-transfer leaves the bootloader without an application.
    assertNull("stopped", thermostat.bootloader().getApplicationRevision());

    MainActivity next = Ble.mainScreen().get();
    assertTrue("retry offered", Phone.until(() -> Ble.overlay(next, R.id.previous_update_failed_overlay_left_btn) != null, 10000));
    Updates.screenshot(next, "firmware-2-retry");
    // This button only leads to a second question, whose start button is enabled once the retry is
    // ready.
    Ble.overlay(next, R.id.previous_update_failed_overlay_left_btn).performClick();
    assertTrue("retry ready", Phone.until(() -> {
      View button = Ble.overlay(next, R.id.previous_update_failed_update_overlay_left_btn);
      return button != null && button.isEnabled();
    }, 20000));
    Ble.overlay(next, R.id.previous_update_failed_update_overlay_left_btn).performClick();
    assertTrue("updated", Phone.until(() -> "1.3".equals(thermostat.bootloader().getApplicationRevision()), 20000));
  }
}
