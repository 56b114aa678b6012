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

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The firmware check and download against the firmware server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareDownloaderTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private FirmwareServerStub server;
  private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
  private FirmwareDownloader downloader;

  @Before
  public void setUp() throws Exception {
    File model = folder.newFolder("eTRV");
    Files.writeString(new File(model, "1.9.cyacd").toPath(), "old");
    Files.writeString(new File(model, "1.10.cyacd").toPath(), "new");
    server = new FirmwareServerStub(folder.getRoot(), FirmwareServerStub.DEFAULT_PORT);
    server.start();
    downloader = new FirmwareDownloader(RuntimeEnvironment.getApplication());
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
    downloader.setDownloadCallback(new FirmwareDownloader.FirmwareDownloadCallback() {
      @Override
      public void onFirmwareDownloaded(FirmwareDownloader.Firmware firmware, String filePath) {
        try {
          events.add("downloaded " + firmware.getVersion() + ": " + Files.readString(new File(filePath).toPath()));
        } catch (Exception e) {
          events.add(e.toString());
        }
      }

      @Override
      public void onFailure() {
        events.add("download failed");
      }
    });
  }

  @After
  public void tearDown() {
    server.stop(); // a second stop is harmless
  }

  private static BLEThermostat thermostat(String revision) {
    BLEThermostat thermostat = new BLEThermostat();
    thermostat.setModelNumber("eTRV");
    thermostat.setFirmwareRevision(revision);
    return thermostat;
  }

  private String next() throws InterruptedException {
    return events.poll(10, TimeUnit.SECONDS);
  }

  @Test
  public void onlyANewerFirmwareIsOfferedAndDownloaded() throws Exception {
    downloader.checkFirmwareAvailable(thermostat("1.10"));
    assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
    downloader.checkFirmwareAvailable(thermostat("1.9"));
    assertEquals("available 1.10", next());
    downloader.downloadFirmwareFile();
    assertEquals("downloaded 1.10: new", next());
  }

  @Test
  public void failuresAreReported() throws Exception {
    downloader.checkFirmwareAvailable(thermostat("1.2"), true);
    assertEquals("available 1.10", next());
    new File(folder.getRoot(), "eTRV/1.10.cyacd").delete();
    downloader.downloadFirmwareFile();
    assertEquals("download failed", next());
    server.stop();
    downloader.checkFirmwareAvailable(thermostat("1.2"));
    assertEquals("check failed", next());
  }
}
