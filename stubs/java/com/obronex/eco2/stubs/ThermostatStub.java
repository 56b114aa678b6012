package com.obronex.eco2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.obnefen.xxtea.XxteaWrapper;
import com.obronex.eco2.R;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * A stand-in for the radiator thermostat's Bluetooth side, for Robolectric runs. The phone's side
 * is Robolectric's Bluetooth shadows; this is the device at the other end of the air.
 *
 * <p>While in range and not connected it advertises its local name, {@code S;01;NAME}, to the
 * phone's running LE scans once a second (S is a digit: bit 0 a PIN is set, bit 1 errors are
 * flagged, bit 2 setup mode; "00" in the middle while in its bootloader). It accepts a GATT
 * connection and offers the app's service (the uuid_* string resources) and the standard Device
 * Information service. It holds each characteristic's bytes as the protocol carries them, XXTEA
 * encrypted with its own 16-byte secret where the protocol encrypts, answers reads with them and
 * keeps what is written. Only a written PIN equal to its own opens the other characteristics; any
 * other is refused with GATT_WRITE_NOT_PERMITTED. In setup mode it shows its secret through
 * uuid_setup_secret. Its answers reach the app later on the main looper, as a radio's would.
 */
public class ThermostatStub {

  /** Settings flag bits (settings byte 0) as the thermostat holds them. */
  public static final int CHILD_LOCK = 0x80;
  public static final int MOUNTED = 0x40;
  public static final int CALIBRATED = 0x20;
  public static final int FAST_REACTION = 0x10;
  public static final int DAYLIGHT_SAVING = 0x02;
  public static final int FORECAST = 0x01;

  /** GATT status of a link lost without a goodbye (supervision timeout). */
  public static final int LINK_LOST = 8;
  private static final long ADVERTISING_INTERVAL = 1000;
  private static final UUID DEVICE_INFORMATION = sig("180A");

  /** The thermostat's starting state: plain data. */
  public static class State {
    public String address = "C0:FF:EE:00:00:01";
    public String name = "Living room";
    /** The PIN as the app sends it: its four digits read as one number, e.g. 1234. */
    public int pin = 0;
    public boolean pinSet = false;
    public byte[] secret = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    public boolean setupMode = true;
    public float roomTemperature = 20.5f;
    public float setPoint = 21f;
    public int flags = MOUNTED;
    public float min = 5f;
    public float max = 29.5f;
    public float frost = 6f;
    /** Settings byte 4: 0 manual, 1 schedule, 2/3 vacation, 4/5 pause (odd: back to schedule). */
    public int mode = 1;
    public float vacationTemperature = 16f;
    /** Epoch seconds; 0 for none. */
    public int vacationStart = 0;
    public int vacationEnd = 0;
    public float atHome = 21f;
    public float away = 17f;
    /** Seven days (Monday first) of six bytes: three periods' start and end in half hours. */
    public byte[] week = {12, 16, 34, 44, 0, 0, 12, 16, 34, 44, 0, 0, 12, 16, 34, 44, 0, 0, 12, 16,
        34, 44, 0, 0, 12, 16, 34, 44, 0, 0, 14, 46, 0, 0, 0, 0, 14, 46, 0, 0, 0, 0};
    /** The thermostat's clock in epoch seconds; 0 when it was never set. */
    public int clock = 0;
    public short errorFlags = 0;
    /** The language last written to it, e.g. "en". */
    public String language = "en";
    public byte[] updateToken = "token-0123456789".getBytes(StandardCharsets.US_ASCII);
    public String manufacturer = "Obronex";
    public String model = "eco2";
    public String serial = "0001";
    public String hardware = "1.0";
    public String firmware = "1.2";
    public String software = "4.2";
    public int rssi = -60;
  }

  private final Map<UUID, byte[]> held = new HashMap<>();
  private final Set<UUID> encrypted = new HashSet<>();
  private final byte[] secret;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final BluetoothDevice device;
  private boolean setupMode;
  private int rssi;
  private boolean inRange;
  private Link link;
  private final BootloaderStub bootloader = new BootloaderStub(0x1E9602AA, 0x11, 0);
  private boolean inBootloader;

  public ThermostatStub(State state) {
    secret = state.secret.clone();
    setupMode = state.setupMode;
    rssi = state.rssi;
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(state.address);

    final ByteBuffer code = ByteBuffer.allocate(5).putInt(state.pin).put((byte) (state.pinSet ? 1 : 0));
    hold(R.string.uuid_thermostat_code, code.array());
    final byte[] settings = ByteBuffer.allocate(14).put((byte) state.flags).put(half(state.min))
        .put(half(state.max)).put(half(state.frost)).put((byte) state.mode).put(half(state.vacationTemperature))
        .putInt(state.vacationStart).putInt(state.vacationEnd).array();
    hold(R.string.uuid_settings, settings);
    hold(R.string.uuid_manual_temperature, new byte[] {half(state.setPoint), half(state.roomTemperature)});
    final byte[] schedule1 = new byte[20];
    schedule1[0] = half(state.atHome);
    schedule1[1] = half(state.away);
    System.arraycopy(state.week, 0, schedule1, 2, 18);
    hold(R.string.uuid_schedule1, schedule1);
    hold(R.string.uuid_schedule2, Arrays.copyOfRange(state.week, 18, 30));
    hold(R.string.uuid_schedule3, Arrays.copyOfRange(state.week, 30, 42));
    hold(R.string.uuid_device_name, Arrays.copyOf(state.name.getBytes(StandardCharsets.UTF_8), 15));
    hold(R.string.uuid_epoc_time, ByteBuffer.allocate(8).putInt(state.clock).array());
    hold(R.string.uuid_error_code, ByteBuffer.allocate(8).putShort(state.errorFlags).array());
    hold(R.string.uuid_language, state.language.getBytes(StandardCharsets.UTF_8));
    held.put(uuid(R.string.uuid_update_token), state.updateToken.clone());
    held.put(sig("2A29"), state.manufacturer.getBytes(StandardCharsets.UTF_8));
    held.put(sig("2A24"), state.model.getBytes(StandardCharsets.UTF_8));
    held.put(sig("2A25"), state.serial.getBytes(StandardCharsets.UTF_8));
    held.put(sig("2A27"), state.hardware.getBytes(StandardCharsets.UTF_8));
    held.put(sig("2A26"), state.firmware.getBytes(StandardCharsets.UTF_8));
    held.put(sig("2A28"), state.software.getBytes(StandardCharsets.UTF_8));
    bootloader.setOnRestart(() -> {
      inBootloader = bootloader.getApplicationRevision() == null;
      if (!inBootloader) {
        held.put(sig("2A26"), bootloader.getApplicationRevision().getBytes(StandardCharsets.UTF_8));
      }
    });
  }

  /** Its Cypress bootloader, which takes firmware updates (BootloaderStub.firmware builds them). */
  public BootloaderStub bootloader() {
    return bootloader;
  }

  /**
   * Restarts into its bootloader, as after the app's write to uuid_bootloader: the link drops and
   * it advertises as a bootloader ("00") until an update restarts it into a valid application.
   */
  public void enterBootloader() {
    inBootloader = true;
    dropLink();
  }

  /** Comes into the phone's range: accepts connections and advertises while none is up. */
  public ThermostatStub inRange() {
    inRange = true;
    shadowOf(device).setGattConnectionInterceptor(this::accept);
    main.removeCallbacks(advertise);
    main.post(advertise);
    return this;
  }

  /** Its batteries are taken out: it stops advertising and answering, without a word. */
  public void powerOff() {
    inRange = false;
    main.removeCallbacks(advertise);
    if (link != null) {
      link.silent = true;
      link = null;
    }
  }

  /** The link is lost without a goodbye, as when the radio fades. */
  public void dropLink() {
    if (link != null) {
      final Link lost = link;
      link = null;
      lost.onConnectionStateChange(lost.gatt, LINK_LOST, BluetoothProfile.STATE_DISCONNECTED);
    }
  }

  /** The signal strength the phone measures from now on. */
  public void setRssi(int rssi) {
    this.rssi = rssi;
  }

  public void setSetupMode(boolean setupMode) {
    this.setupMode = setupMode;
  }

  public BluetoothDevice device() {
    return device;
  }

  /** What the thermostat holds for a characteristic, decrypted where the protocol encrypts it. */
  public byte[] plain(int uuidResource) {
    final UUID uuid = uuid(uuidResource);
    return encrypted.contains(uuid) ? XxteaWrapper.decrypt(held.get(uuid), secret) : held.get(uuid).clone();
  }

  /** The local name it advertises, e.g. {@code 5;01;Living room}. */
  public String advertisedName() {
    final byte[] code = plain(R.string.uuid_thermostat_code);
    final int status = (code[4] > 0 ? 1 : 0) | (ByteBuffer.wrap(plain(R.string.uuid_error_code)).getShort() != 0 ? 2 : 0)
        | (setupMode ? 4 : 0);
    return status + (inBootloader ? ";00;" : ";01;") + new String(plain(R.string.uuid_device_name), StandardCharsets.UTF_8).trim();
  }

  private final Runnable advertise = new Runnable() {
    @Override
    public void run() {
      final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
      if (inRange && link == null && scanner != null) {
        final byte[] name = advertisedName().getBytes(StandardCharsets.UTF_8);
        final ByteBuffer record = ByteBuffer.allocate(5 + name.length).put(new byte[] {2, 1, 6})
            .put((byte) (name.length + 1)).put((byte) 9).put(name);
        final ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi,
            SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
          if (scan.scanCallback() != null && matches(scan, result)) {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
          }
        }
      }
      if (inRange) {
        main.postDelayed(this, ADVERTISING_INTERVAL);
      }
    }
  };

  private static boolean matches(ShadowBluetoothLeScanner.ScanParams scan, ScanResult result) {
    if (scan.scanFilters() == null || scan.scanFilters().isEmpty()) {
      return true;
    }
    for (ScanFilter filter : scan.scanFilters()) {
      if (filter.matches(result)) {
        return true;
      }
    }
    return false;
  }

  /** A phone's connectGatt reached it: a new link, which comes up a moment later. */
  private void accept(BluetoothGatt gatt) {
    if (!inRange) {
      return;
    }
    if (inBootloader) {
      bootloader.connect(gatt);
      return;
    }
    final ShadowBluetoothGatt shadow = shadowOf(gatt);
    link = new Link(gatt, shadow.getGattCallback());
    shadow.setGattCallback(link);
    shadow.addDiscoverableService(eco2Service());
    shadow.addDiscoverableService(deviceInformation());
    main.post(() -> shadow.notifyConnection(device.getAddress()));
  }

  private BluetoothGattService eco2Service() {
    final BluetoothGattService service = new BluetoothGattService(uuid(R.string.uuid_eco2service),
        BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
    add(service, R.string.uuid_pin, BluetoothGattCharacteristic.PROPERTY_WRITE);
    add(service, R.string.uuid_setup_secret, BluetoothGattCharacteristic.PROPERTY_READ);
    add(service, R.string.uuid_device_name, readWrite);
    add(service, R.string.uuid_language, BluetoothGattCharacteristic.PROPERTY_WRITE);
    add(service, R.string.uuid_settings, readWrite);
    add(service, R.string.uuid_manual_temperature, readWrite);
    add(service, R.string.uuid_schedule1, readWrite);
    add(service, R.string.uuid_schedule2, readWrite);
    add(service, R.string.uuid_schedule3, readWrite);
    add(service, R.string.uuid_thermostat_code, readWrite);
    add(service, R.string.uuid_epoc_time, readWrite);
    add(service, R.string.uuid_error_code, readWrite);
    add(service, R.string.uuid_update_token, BluetoothGattCharacteristic.PROPERTY_READ);
    add(service, R.string.uuid_bootloader, BluetoothGattCharacteristic.PROPERTY_WRITE);
    return service;
  }

  private BluetoothGattService deviceInformation() {
    final BluetoothGattService service = new BluetoothGattService(DEVICE_INFORMATION,
        BluetoothGattService.SERVICE_TYPE_PRIMARY);
    for (String id : new String[] {"2A29", "2A24", "2A25", "2A27", "2A26", "2A28"}) {
      add(service, sig(id), BluetoothGattCharacteristic.PROPERTY_READ);
    }
    return service;
  }

  private static void add(BluetoothGattService service, int uuidResource, int properties) {
    add(service, uuid(uuidResource), properties);
  }

  private static void add(BluetoothGattService service, UUID uuid, int properties) {
    final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    characteristic.setValue(new byte[0]);
    service.addCharacteristic(characteristic);
  }

  /** Answers a read on a link: the status, and the bytes it sends with GATT_SUCCESS. */
  private int read(Link on, UUID uuid, byte[][] answer) {
    if (isEco2(uuid) && !on.authorized) {
      return BluetoothGatt.GATT_READ_NOT_PERMITTED;
    }
    if (uuid.equals(uuid(R.string.uuid_setup_secret))) {
      if (!setupMode) {
        return BluetoothGatt.GATT_READ_NOT_PERMITTED;
      }
      answer[0] = secret.clone();
      return BluetoothGatt.GATT_SUCCESS;
    }
    if (!held.containsKey(uuid)) {
      return BluetoothGatt.GATT_READ_NOT_PERMITTED;
    }
    answer[0] = held.get(uuid).clone();
    return BluetoothGatt.GATT_SUCCESS;
  }

  /** Takes a write on a link and answers with its status. */
  private int write(Link on, UUID uuid, byte[] value) {
    if (uuid.equals(uuid(R.string.uuid_pin))) {
      on.authorized = value.length == 4
          && ByteBuffer.wrap(value).getInt() == ByteBuffer.wrap(plain(R.string.uuid_thermostat_code)).getInt();
      return on.authorized ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
    }
    if (!on.authorized) {
      return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
    }
    if (uuid.equals(uuid(R.string.uuid_manual_temperature))) {
      // Only the set point is taken; the room temperature is the thermostat's own measurement.
      final byte[] temperatures = plain(R.string.uuid_manual_temperature);
      temperatures[0] = XxteaWrapper.decrypt(value, secret)[0];
      hold(R.string.uuid_manual_temperature, Arrays.copyOf(temperatures, 2));
      return BluetoothGatt.GATT_SUCCESS;
    }
    if (uuid.equals(uuid(R.string.uuid_bootloader)) && Arrays.equals(value, XxteaWrapper.encryptSelf(secret))) {
      main.post(this::enterBootloader);
    }
    held.put(uuid, value.clone());
    return BluetoothGatt.GATT_SUCCESS;
  }

  private void hold(int uuidResource, byte[] plain) {
    final UUID uuid = uuid(uuidResource);
    encrypted.add(uuid);
    final byte[] padded = Arrays.copyOf(plain, Math.max(8, (plain.length + 3) / 4 * 4));
    held.put(uuid, XxteaWrapper.encrypt(padded, secret));
  }

  private static boolean isEco2(UUID uuid) {
    return !uuid.toString().endsWith("-0000-1000-8000-00805f9b34fb");
  }

  private static byte half(float temperature) {
    return (byte) Math.round(temperature * 2);
  }

  private static UUID uuid(int uuidResource) {
    return UUID.fromString(RuntimeEnvironment.getApplication().getString(uuidResource));
  }

  private static UUID sig(String id) {
    return UUID.fromString("0000" + id + "-0000-1000-8000-00805F9B34FB");
  }

  /**
   * One GATT link to a phone. Robolectric's gatt hands the phone's requests here at once; the
   * thermostat's answers go to the app's callback on a later turn of the main looper, and none
   * after the phone closed the gatt.
   */
  private final class Link extends BluetoothGattCallback {
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback app;
    private boolean authorized;
    private boolean silent;

    Link(BluetoothGatt gatt, BluetoothGattCallback app) {
      this.gatt = gatt;
      this.app = app;
    }

    private void deliver(Runnable answer) {
      main.post(() -> {
        if (!silent && !shadowOf(gatt).isClosed()) {
          answer.run();
        }
      });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) {
        link = null;
      }
      deliver(() -> app.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      deliver(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
      final byte[][] answer = {new byte[0]};
      final int result = read(this, c.getUuid(), answer);
      deliver(() -> {
        if (result == BluetoothGatt.GATT_SUCCESS) {
          c.setValue(answer[0]);
        }
        app.onCharacteristicRead(g, c, answer[0], result);
      });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      final int result = write(this, c.getUuid(), c.getValue());
      deliver(() -> app.onCharacteristicWrite(g, c, result));
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int measured, int status) {
      final int now = rssi;
      deliver(() -> app.onReadRemoteRssi(g, now, BluetoothGatt.GATT_SUCCESS));
    }
  }
}
