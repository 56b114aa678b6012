/*
 * Tests two outcomes of checkFirmwareAvailable against a local firmware server stub that serves a
 * temporary folder. The folder holds one firmware file under the model name, named for revision
 * 1.10, and the thermostat reports that same revision, so the first check must call neither
 * callback within 1.5 seconds. After the server is stopped, a second check on the same downloader
 * must call onFailure within ten seconds. Both callbacks put strings on a blocking queue, so the
 * test thread can wait for them with a timeout.
 */
package com.obronex.eco2.communication.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.stubs.FirmwareServerStub;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The firmware check's answers that no job test reaches: nothing newer, and no server. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareDownloaderTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void upToDateMakesNoCallbackAndAnUnreachableServerFails() throws Exception {
    // The subfolder is named like the thermostat's model number, and the stub serves the temporary
    // root.
    File model = folder.newFolder("eTRV");
    Files.writeString(new File(model, "1.10.cyacd").toPath(), "new");
    FirmwareServerStub server = new FirmwareServerStub(folder.getRoot(), FirmwareServerStub.DEFAULT_PORT);
    server.start();
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    FirmwareDownloader downloader = new FirmwareDownloader(RuntimeEnvironment.getApplication());
    downloader.setAvailabilityCallback(new FirmwareDownloader.FirmwareAvailabilityCallback() {
      @Override
      public void onAvailable(FirmwareDownloader.Firmware newestFirmware) {
        events.add("available " + newestFirmware.getVersion());
      }

      @Override
      public void onFailure() {
        events.add("check failed");
      }
    });
    BLEThermostat thermostat = new BLEThermostat();
    thermostat.setModelNumber("eTRV");
    thermostat.setFirmwareRevision("1.10");

    downloader.checkFirmwareAvailable(thermostat);
    // poll returns null once its timeout runs out, so null here means no callback arrived in 1.5
    // s.
    assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
    server.stop();
    downloader.checkFirmwareAvailable(thermostat);
    assertEquals("check failed", events.poll(10, TimeUnit.SECONDS));
  }
}
