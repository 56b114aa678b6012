package com.obronex.eco2.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.eco2.model.thermostat.properties.WeekdayIndex;
import com.obronex.eco2.model.thermostat.properties.WeekdaySchedule;
import com.obronex.eco2.stubs.ThermostatStub;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the app changes reaches the thermostat encrypted, and after a reconnect the app
 * reads it back. The changes go through the thermostat model's setters, as the screens make them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangesTest {

  @After
  public void leave() {
    Ble.leave();
  }

  @Test
  public void changesReachTheThermostatAndAreReadBack() throws Exception {
    Ble.ready();
    // The model must be set up before connect hands it a thermostat.
    Eco2Model.initialize();
    ThermostatStub thermostat = Ble.thermostat(new ThermostatStub.State());
    // The first connect gives four zero bytes as the PIN; the second must give the PIN set below.
    BLEThermostat app = connect(thermostat, new byte[] {0, 0, 0, 0});

    app.setMode(Mode.MANUAL);
    app.setSetPointTemperature(23.5f);
    app.setChildLock(true);
    app.setMax(28f);
    WeekdaySchedule monday = new WeekdaySchedule();
    monday.setFirstPeriod(330, 480);
    monday.setSecondPeriod(1020, 1350);
    app.writeDaySchedule(WeekdayIndex.MONDAY, monday);
    // Tomorrow cut to whole seconds, because the thermostat stores seconds: 1,700,000,000,123 ms
    // becomes 1,700,086,400,000 ms, so the read-back Date is equal.
    Date away = new Date((System.currentTimeMillis() / 1000 + 86400) * 1000);
    // Seven days of 86,400,000 ms after the start.
    Date back = new Date(away.getTime() + 7 * 86400000L);
    app.setVacation(away, back);
    app.rename("Bedroom");
    app.setPinSet(true);
    app.setPin(new byte[] {4, 3, 2, 1});
    Phone.idle(1000);

    byte[] settings = thermostat.plain(R.string.uuid_settings);
    // Masks the top two bits (0xC0) of the first settings byte, which must hold just the mounted
    // and child-lock flags.
    assertEquals(ThermostatStub.MOUNTED | ThermostatStub.CHILD_LOCK, settings[0] & 0xC0);
    // Temperatures travel in half degrees: the 28 degree maximum becomes 56, and the 23.5 set
    // point below becomes 47.
    assertEquals(56, settings[2]);
    assertEquals(0, settings[4]);
    assertEquals(away.getTime() / 1000, ByteBuffer.wrap(settings, 6, 4).getInt());
    assertEquals(back.getTime() / 1000, ByteBuffer.wrap(settings, 10, 4).getInt());
    assertEquals(47, thermostat.plain(R.string.uuid_manual_temperature)[0]);
    assertEquals(41, thermostat.plain(R.string.uuid_manual_temperature)[1]);
    // Schedule times travel in 30-minute steps: 330 min is 11, 480 is 16, 1020 is 34 and 1350 is
    // 45; the unused third period stays 0, 0.
    assertArrayEquals(new byte[] {11, 16, 34, 45, 0, 0}, Arrays.copyOfRange(thermostat.plain(R.string.uuid_schedule1), 2, 8));
    assertEquals("Bedroom", new String(thermostat.plain(R.string.uuid_device_name), StandardCharsets.UTF_8).trim());
    // The PIN digits 4, 3, 2, 1 end up as the number 4321 in four big-endian bytes (16 * 256 +
    // 225, and 225 as a signed byte is -31), followed by a 1 byte that matches setPinSet(true).
    assertArrayEquals(new byte[] {0, 0, 16, -31, 1}, Arrays.copyOf(thermostat.plain(R.string.uuid_thermostat_code), 5));
    assertTrue(thermostat.advertisedName(), thermostat.advertisedName().startsWith("5;01;Bedroom"));

    // Told in advance, the model treats the coming drop as planned rather than as a lost link.
    Eco2Model.expectedDisconnect();
    Phone.idle(1000);
    // Out of setup mode, the reconnect has to use the PIN set above.
    thermostat.setSetupMode(false);
    BLEThermostat again = connect(thermostat, new byte[] {4, 3, 2, 1});
    assertEquals("Bedroom", again.getName());
    assertEquals(Mode.MANUAL, again.getMode());
    assertEquals(23.5f, again.getSetPointTemperature(), 0.01f);
    assertTrue(again.isChildLock());
    assertEquals(28f, again.getMax(), 0.01f);
    // Compares the whole Monday schedule, both periods, using WeekdaySchedule's equals.
    assertEquals(monday, again.getDaySchedule(WeekdayIndex.MONDAY));
    assertEquals(away, again.getVacationStart());
    assertEquals(back, again.getVacationEnd());
    assertTrue(again.isPinSet());
  }

  /** Connects as the app does to a thermostat it sees advertising, and gives the PIN. */
  private static BLEThermostat connect(ThermostatStub thermostat, byte[] pin) {
    BLEThermostat app = BLEThermostat.fromBleDevice(thermostat.device(), thermostat.advertisedName());
    Eco2Model.connect(app);
    // The PIN is written only once the link is up.
    assertTrue("connected", Phone.until(app::isConnected, 5000));
    app.writePinCode(pin);
    // Initialized means the model has read the thermostat's values after the PIN, so the getters
    // see them.
    assertTrue("initialized", Phone.until(app::isInitialized, 5000));
    return app;
  }
}
