/*
 * Runs FirmwareUpdater against a BootloaderStub attached to a Robolectric Bluetooth device and
 * records each progress report as its stage and fraction. The four WRITING reports come in steps
 * of 0.25 and end at 1.0. The test calls nothing after construction, so the update advances only
 * as the main looper runs. One test writes the whole firmware with the summing checksum, and the
 * other, using CRC, drops the link or cancels after the first row.
 */
package com.obnefen.cypressotaupdate.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.obronex.eco2.Phone;
import com.obronex.eco2.stubs.BootloaderStub;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A firmware written to the bootloader stand-in over Robolectric's GATT shadows. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdaterTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final List<String> reports = new ArrayList<>();
  private BootloaderStub bootloader;

  /**
   * Each call builds a new stub and a new updater but appends to the same reports list, so a test
   * that calls it twice clears the list in between.
   */
  private FirmwareUpdater update(int checksumType) throws Exception {
    Phone.ready();
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:A0:50:12:34:56");
    bootloader = new BootloaderStub(0x1E9602AA, 0x11, checksumType);
    bootloader.attach(device);
    File file = folder.newFile();
    Files.writeString(file.toPath(), bootloader.firmware("2.0.7"));
    FirmwareUpdater updater = new FirmwareUpdater(RuntimeEnvironment.getApplication(), device, file.getPath());
    updater.setProgressListener((stage, fraction) -> reports.add(stage + " " + fraction));
    return updater;
  }

  /** Runs the main looper until the first row is written. */
  private void untilFirstRow() {
    // runOneTask advances a single looper task at a time, so the test acts right after the first
    // row and before the second.
    while (!reports.contains("WRITING 0.25")) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
  }

  @Test
  public void firmwareIsWrittenRowByRow() throws Exception {
    update(0);
    Phone.idle(2000);
    assertEquals(List.of("READING 0.0", "WRITING 0.25", "WRITING 0.5", "WRITING 0.75", "WRITING 1.0", "DONE 1.0"), reports);
    assertEquals("2.0.7", bootloader.getApplicationRevision());
  }

  @Test
  public void aLostLinkCancelsAndCancelStops() throws Exception {
    update(1);
    untilFirstRow();
    bootloader.dropLinks();
    Phone.idle(100);
    // After the link drops, CANCELED is reported at fraction 0.0 and no further WRITING report
    // follows.
    assertEquals(List.of("READING 0.0", "WRITING 0.25", "CANCELED 0.0"), reports);

    reports.clear();
    FirmwareUpdater updater = update(1);
    untilFirstRow();
    updater.cancel();
    Phone.idle(100);
    // After cancel, neither CANCELED nor DONE is reported, and the stub holds no application
    // revision.
    assertEquals(List.of("READING 0.0", "WRITING 0.25"), reports);
    assertNull(bootloader.getApplicationRevision());
  }
}
