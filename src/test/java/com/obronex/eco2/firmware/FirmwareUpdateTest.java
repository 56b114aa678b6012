/*
 * Follows one successful update from start to end: the known thermostat's banner, the question,
 * the download from the local server, the bootloader transfer with its progress bar, and the
 * reconnect that reports the new revision. Progress values are sampled while polling, so the test
 * also proves the bar moved between its ends.
 */
package com.obronex.eco2.firmware;

import static org.junit.Assert.assertTrue;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.ble.Ble;
import com.obronex.eco2.stubs.FirmwareServerStub;
import com.obronex.eco2.stubs.ThermostatStub;
import com.obronex.eco2.view.ObronexProgressBar;
import com.obronex.eco2.view.overlays.OverlayDialog;

import java.util.TreeSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A connected thermostat with an older firmware is offered, and gets, the newer one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmwareUpdateTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private FirmwareServerStub server;

  @After
  public void leave() {
    server.stop();
    Ble.leave();
  }

  @Test
  public void bannerDownloadBootloaderProgressAndReconnectWithTheNewRevision() throws Exception {
    Updates.ready();
    ThermostatStub.State start = new ThermostatStub.State();
    start.setupMode = false;
    ThermostatStub thermostat = Updates.known(start);
    server = Updates.server(folder.getRoot(), "eco2", "1.3", thermostat.bootloader().firmware("1.3"));

    MainActivity main = Ble.mainScreen().get();
    Updates.offeredUpdate(main, "Living room", "firmware-1").performClick();

    // A sorted set of every progress value seen while polling.
    TreeSet<Float> progress = new TreeSet<>();
    assertTrue("written", Phone.until(() -> {
      ObronexProgressBar bar = Ble.overlay(main, R.id.firmware_update_progress);
      // Only one screenshot is taken: the check passes until a value above 0.5 has been added, and
      // the add comes right after it.
      if (bar != null && bar.getProgress() > 0.5f && progress.higher(0.5f) == null) {
        Updates.screenshot(main, "firmware-1-updating");
      }
      if (bar != null) {
        progress.add(bar.getProgress());
      }
      return "1.3".equals(thermostat.bootloader().getApplicationRevision());
    }, 30000));
    // subSet(0.02f, 1f) holds values from 0.02 up to but not including 1, so at least one value
    // between start and end must have been seen.
    assertTrue("progress moved: " + progress, !progress.subSet(0.02f, 1f).isEmpty());

    // After the reboot, the model must show the served 1.3 as firmware revision "1.03".
    boolean ok = Phone.until(() -> Eco2Model.isConnectedAndAuthorized()
        && "1.03".equals(Eco2Model.getThermostat().getFirmwareRevision()), 30000);
    assertTrue("reconnected with the new revision", ok);
    assertTrue("overlay closed", Phone.until(() -> !OverlayDialog.isShowing(main), 5000));
    Updates.screenshot(main, "firmware-1-updated");
  }
}
