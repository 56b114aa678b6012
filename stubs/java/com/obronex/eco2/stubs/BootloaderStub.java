package com.obronex.eco2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A stand-in for the thermostat's Cypress BLE bootloader (the device side), for Robolectric tests:
 * the app's FirmwareUpdater talks to it through Robolectric's Bluetooth shadows. Each GATT
 * connection to a device it is attached to connects (on the main looper) and offers service
 * 00060000-F8CE-11E4-ABF4-0002A5D5C51B with characteristic 00060001-... (write, notify). Each
 * command packet written there is answered by a notification one connection interval (20 ms)
 * later, once notifications are on: Enter Bootloader (silicon ID, revision, bootloader version),
 * Get Flash Size, Send Data, Program Row, Verify Row, Verify Checksum; Exit Bootloader restarts
 * the device, which drops the link.
 * <p>
 * Its flash is one array (0) of rows FIRST_ROW..LAST_ROW of ROW_SIZE bytes, kept across
 * connections. An application is valid when the first byte of the last row (the metadata row)
 * is the 2's complement of the sum of the other rows' bytes; its revision is the NUL-terminated
 * text that starts its first row. {@link #firmware(String)} builds such a .cyacd file.
 */
public class BootloaderStub {

  private static final UUID SERVICE = UUID.fromString("00060000-F8CE-11E4-ABF4-0002A5D5C51B");
  private static final UUID CHARACTERISTIC = UUID.fromString("00060001-F8CE-11E4-ABF4-0002A5D5C51B");
  private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  private static final int ROW_SIZE = 64;
  private static final int FIRST_ROW = 0x20;
  private static final int LAST_ROW = 0x27;

  /** Each response is notified one connection interval (ms) after its command. */
  private static final long CONNECTION_INTERVAL = 20;
  private static final int SUCCESS = 0x00;
  private static final int ERR_LENGTH = 0x03;
  private static final int ERR_DATA = 0x04;
  private static final int ERR_CMD = 0x05;
  private static final int ERR_CHECKSUM = 0x08;
  private static final int ERR_ARRAY = 0x09;
  private static final int ERR_ROW = 0x0A;

  private final int siliconId;
  private final int siliconRev;
  private final int checksumType;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final TreeMap<Integer, byte[]> flash = new TreeMap<>();
  private final List<Link> links = new ArrayList<>();
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private boolean entered;
  private String applicationRevision;
  private Runnable onRestart;

  /** checksumType: 0 for the byte sum, 1 for CRC-16, as the .cyacd header names it. */
  public BootloaderStub(int siliconId, int siliconRev, int checksumType) {
    this.siliconId = siliconId;
    this.siliconRev = siliconRev;
    this.checksumType = checksumType;
  }

  /** Every later connectGatt to this device reaches the bootloader. */
  public void attach(BluetoothDevice device) {
    shadowOf(device).setGattConnectionInterceptor(this::connect);
  }

  /** Called when the device restarts after Exit Bootloader. */
  public void setOnRestart(Runnable onRestart) {
    this.onRestart = onRestart;
  }

  /** The revision of the valid application found at the last restart, or null. */
  public String getApplicationRevision() {
    return applicationRevision;
  }

  /** Takes a new GATT connection: offers the bootloader service and connects. */
  public void connect(final BluetoothGatt gatt) {
    final ShadowBluetoothGatt shadow = shadowOf(gatt);
    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
    characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(characteristic);
    shadow.addDiscoverableService(service);
    shadow.allowCharacteristicNotification(characteristic);
    Link link = new Link(gatt, characteristic, shadow.getGattCallback());
    shadow.setGattCallback(link);
    links.add(link);
    main.post(() -> {
      if (!shadow.isClosed()) {
        shadow.notifyConnection(gatt.getDevice().getAddress());
      }
    });
  }

  /** Drops every open link, as when the device goes out of range. */
  public void dropLinks() {
    for (Link link : new ArrayList<>(links)) {
      shadowOf(link.gatt).notifyDisconnection(link.gatt.getDevice().getAddress());
    }
    links.clear();
  }

  /** One connection: the app's callback, seen first by the device. */
  private class Link extends BluetoothGattCallback {
    final BluetoothGatt gatt;
    final BluetoothGattCharacteristic characteristic;
    final BluetoothGattCallback app;
    boolean notifying;

    Link(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothGattCallback app) {
      this.gatt = gatt;
      this.characteristic = characteristic;
      this.app = app;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      if (c != characteristic || status != BluetoothGatt.GATT_SUCCESS) {
        app.onCharacteristicWrite(g, c, status);
        return;
      }
      final byte[] response = command(c.getValue());
      app.onCharacteristicWrite(g, c, status);
      if (response == null) {
        restart();
        return;
      }
      main.postDelayed(() -> {
        if (notifying && shadowOf(gatt).isConnected()) {
          characteristic.setValue(response);
          app.onCharacteristicChanged(gatt, characteristic, response);
        }
      }, CONNECTION_INTERVAL);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
      if (d.getCharacteristic() == characteristic && CCC.equals(d.getUuid())) {
        notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      }
      app.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      app.onServicesDiscovered(g, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      app.onCharacteristicRead(g, c, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
      app.onCharacteristicRead(g, c, value, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
      app.onCharacteristicChanged(g, c);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
      app.onCharacteristicChanged(g, c, value);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
      app.onMtuChanged(g, mtu, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
      app.onReadRemoteRssi(g, rssi, status);
    }
  }

  /** The response packet to a command packet, or null for Exit Bootloader (no response). */
  private byte[] command(byte[] packet) {
    if (packet == null || packet.length < 7 || packet[0] != 0x01 || packet[packet.length - 1] != 0x17) {
      return response(ERR_DATA, new byte[0]);
    }
    int length = (packet[2] & 0xFF) | ((packet[3] & 0xFF) << 8);
    if (length + 7 != packet.length) {
      return response(ERR_LENGTH, new byte[0]);
    }
    if (checksum(packet, length + 4) != ((packet[length + 4] & 0xFF) | ((packet[length + 5] & 0xFF) << 8))) {
      return response(ERR_CHECKSUM, new byte[0]);
    }
    byte[] data = Arrays.copyOfRange(packet, 4, 4 + length);
    int command = packet[1] & 0xFF;
    if (command == 0x38) {
      entered = true;
      buffer.reset();
      return response(SUCCESS, new byte[]{(byte) siliconId, (byte) (siliconId >> 8), (byte) (siliconId >> 16),
          (byte) (siliconId >> 24), (byte) siliconRev, 0x1E, 0x01, 0x01});
    }
    if (!entered) {
      return response(ERR_CMD, new byte[0]);
    }
    int row = data.length >= 3 ? (data[1] & 0xFF) | ((data[2] & 0xFF) << 8) : -1;
    switch (command) {
      case 0x32: // Get Flash Size
        return length != 1 ? response(ERR_LENGTH, new byte[0]) : data[0] != 0 ? response(ERR_ARRAY, new byte[0])
            : response(SUCCESS, new byte[]{FIRST_ROW, 0, LAST_ROW, 0});
      case 0x37: // Send Data
        buffer.write(data, 0, data.length);
        return response(SUCCESS, new byte[0]);
      case 0x39: // Program Row
      case 0x3A: // Verify Row
        if (length < 3 || (command == 0x3A && length != 3)) {
          return response(ERR_LENGTH, new byte[0]);
        }
        if (data[0] != 0) {
          return response(ERR_ARRAY, new byte[0]);
        }
        if (row < FIRST_ROW || row > LAST_ROW) {
          return response(ERR_ROW, new byte[0]);
        }
        if (command == 0x3A) {
          return response(SUCCESS, new byte[]{(byte) -sum(flash.getOrDefault(row, new byte[0]))});
        }
        buffer.write(data, 3, data.length - 3);
        flash.put(row, buffer.toByteArray());
        buffer.reset();
        return response(SUCCESS, new byte[0]);
      case 0x31: // Verify Checksum
        return response(SUCCESS, new byte[]{(byte) (valid() ? 1 : 0)});
      case 0x3B: // Exit Bootloader
        entered = false;
        return null;
      default:
        return response(ERR_CMD, new byte[0]);
    }
  }

  /** Restarts after Exit Bootloader: the link drops and a valid application runs. */
  private void restart() {
    dropLinks();
    byte[] first = flash.get(FIRST_ROW);
    if (valid() && first != null) {
      int end = 0;
      while (end < first.length && first[end] != 0) {
        end++;
      }
      applicationRevision = new String(first, 0, end, StandardCharsets.US_ASCII);
    } else {
      applicationRevision = null;
    }
    if (onRestart != null) {
      onRestart.run();
    }
  }

  private boolean valid() {
    byte[] metadata = flash.get(LAST_ROW);
    if (metadata == null || metadata.length == 0 || flash.size() < 2) {
      return false;
    }
    int sum = 0;
    for (byte[] rowData : flash.headMap(LAST_ROW).values()) {
      sum += sum(rowData);
    }
    return (byte) -sum == metadata[0];
  }

  private static int sum(byte[] bytes) {
    int sum = 0;
    for (byte b : bytes) {
      sum += b & 0xFF;
    }
    return sum;
  }

  private byte[] response(int status, byte[] data) {
    byte[] packet = new byte[data.length + 7];
    packet[0] = 0x01;
    packet[1] = (byte) status;
    packet[2] = (byte) data.length;
    packet[3] = (byte) (data.length >> 8);
    System.arraycopy(data, 0, packet, 4, data.length);
    int checksum = checksum(packet, data.length + 4);
    packet[data.length + 4] = (byte) checksum;
    packet[data.length + 5] = (byte) (checksum >> 8);
    packet[data.length + 6] = 0x17;
    return packet;
  }

  /** The Cypress bootloader packet checksum: byte sum's 2's complement, or its CRC-16 (CCITT, reflected). */
  private int checksum(byte[] bytes, int length) {
    if (checksumType == 0) {
      return -sum(Arrays.copyOf(bytes, length)) & 0xFFFF;
    }
    int crc = 0xFFFF;
    for (int i = 0; i < length; i++) {
      for (int bit = 0, b = bytes[i] & 0xFF; bit < 8; bit++, b >>= 1) {
        crc = ((crc ^ b) & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
      }
    }
    crc = ~crc & 0xFFFF;
    return ((crc << 8) | (crc >> 8)) & 0xFFFF;
  }

  /** A .cyacd firmware for this device whose application has the given revision. */
  public String firmware(String revision) {
    StringBuilder file = new StringBuilder(String.format("%08X%02X%02X%n", siliconId, siliconRev, checksumType));
    byte[][] rows = new byte[3][ROW_SIZE];
    byte[] text = revision.getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(text, 0, rows[0], 0, Math.min(text.length, ROW_SIZE - 1));
    int sum = sum(rows[0]);
    for (int i = 1; i < rows.length; i++) {
      for (int j = 0; j < ROW_SIZE; j++) {
        rows[i][j] = (byte) (text[j % text.length] * (i + j));
      }
      sum += sum(rows[i]);
    }
    for (int i = 0; i < rows.length; i++) {
      file.append(line(FIRST_ROW + i, rows[i]));
    }
    byte[] metadata = new byte[ROW_SIZE];
    metadata[0] = (byte) -sum;
    return file.append(line(LAST_ROW, metadata)).toString();
  }

  private static String line(int row, byte[] data) {
    byte[] line = new byte[data.length + 6];
    line[1] = (byte) (row >> 8);
    line[2] = (byte) row;
    line[3] = (byte) (data.length >> 8);
    line[4] = (byte) data.length;
    System.arraycopy(data, 0, line, 5, data.length);
    line[line.length - 1] = (byte) -sum(Arrays.copyOf(line, line.length - 1));
    StringBuilder hex = new StringBuilder(":");
    for (byte b : line) {
      hex.append(String.format("%02X", b & 0xFF));
    }
    return hex.append(System.lineSeparator()).toString();
  }
}
