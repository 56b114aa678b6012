/*
 * Drives a Cypress bootloader over one BLE connection as a chain of callbacks. start parses the
 * .cyacd file and connects, then service discovery and the descriptor write turn on notifications.
 * Each notification goes to onResponse, which picks the next step from the command last sent. Rows
 * are written in file order: sendRow asks Get Flash Size when the array changes, sends Send Data
 * chunks and then Program Row, and Verify Row closes each row; Verify Checksum and Exit Bootloader
 * follow the last row. The main-thread start, the Bluetooth callbacks and cancel share all state
 * under the updater's monitor, and finished ends every path.
 */
package com.obnefen.cypressotaupdate.ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.UUID;

/**
 * Writes a .cyacd firmware to a device in the Cypress BLE bootloader. The update starts with the
 * constructor (posted to the main looper, so a listener set right after construction gets every
 * report). Each command is written to the bootloader characteristic and its response arrives as
 * a notification. Any failure reports CANCELED; cancel() stops without a report.
 */
public class FirmwareUpdater {

    public enum Progress {READING, WRITING, DONE, CANCELED}

    public interface ProgressListener {
        void onFirmwareUpdate(Progress stage, float fraction);
    }

    private static final String TAG = "FirmwareUpdater";
    private static final UUID SERVICE = UUID.fromString("00060000-F8CE-11E4-ABF4-0002A5D5C51B");
    private static final UUID CHARACTERISTIC = UUID.fromString("00060001-F8CE-11E4-ABF4-0002A5D5C51B");
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int CMD_VERIFY_CHECKSUM = 0x31;
    private static final int CMD_GET_FLASH_SIZE = 0x32;
    private static final int CMD_SEND_DATA = 0x37;
    private static final int CMD_ENTER_BOOTLOADER = 0x38;
    private static final int CMD_PROGRAM_ROW = 0x39;
    private static final int CMD_VERIFY_ROW = 0x3A;
    private static final int CMD_EXIT_BOOTLOADER = 0x3B;

    // One packet fits one write at the default ATT MTU (23 - 3). Program Row carries 3 bytes
    // before the row data, so 10 bytes of data go in each packet.
    private static final int MAX_PACKET_SIZE = 20;
    /**
     * Worked through: a Program Row packet is 7 bytes of framing plus 3 header bytes plus 10 data
     * bytes, which makes 20; a Send Data packet with 10 bytes is 17.
     */
    private static final int DATA_PER_PACKET = MAX_PACKET_SIZE - 10;

    private final Context context;
    private final BluetoothDevice device;
    private final String firmwarePath;
    /**
     * volatile because setProgressListener takes no lock, while report runs on whichever thread
     * ends a step.
     */
    private volatile ProgressListener listener;

    private Cyacd firmware;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    /**
     * Set by succeed, fail or cancel; every entry point checks it first, so events arriving
     * afterwards, including those caused by closing the connection, are dropped.
     */
    private boolean finished;
    /**
     * The last command written. Response packets carry a status rather than the command, so
     * onResponse and the write and connection callbacks interpret each event by this value.
     */
    private int command;
    /**
     * Index into firmware.rows of the row being written; it equals rows.size() once every row is
     * verified.
     */
    private int rowIndex;
    /**
     * Bytes of the current row already sent by Send Data; reset to 0 when a row is verified.
     */
    private int rowOffset;
    /**
     * Array whose flash range is known; -1 matches no array ID, since IDs are read as 0 to 255, so
     * the first row always asks Get Flash Size.
     */
    private int sizedArrayId = -1;
    /**
     * Inclusive row range of that array, taken from the Get Flash Size response.
     */
    private int startRow;
    private int endRow;

    public FirmwareUpdater(Context context, BluetoothDevice device, String firmwarePath) {
        // The application context is kept rather than the given one because it is held for the
        // whole update.
        this.context = context.getApplicationContext();
        this.device = device;
        this.firmwarePath = firmwarePath;
        // If cancel runs before this posted start, start finds finished set and does nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                start();
            }
        });
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Stops the update and closes the connection. Nothing is reported afterwards.
     */
    public synchronized void cancel() {
        // A second cancel, or one after success or failure, finds finished set and does nothing.
        if (!finished) {
            finished = true;
            close();
        }
    }

    private synchronized void start() {
        if (finished) {
            return;
        }
        report(Progress.READING, 0f);
        // Parsing runs on the main thread before any connection exists; an unreadable file or a
        // malformed .cyacd goes to fail.
        try (Reader reader = new FileReader(firmwarePath)) {
            firmware = Cyacd.parse(reader);
        } catch (IOException e) {
            Log.e(TAG, "Reading the firmware failed", e);
            fail();
            return;
        }
        // autoConnect false asks for a direct connection, and TRANSPORT_LE forces BLE on dual-mode
        // devices; the callbacks below carry on from here.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // A null return means the connection was never started and no callback will come.
        if (gatt == null) {
            fail();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Callbacks arrive on a Bluetooth thread, so each takes the same monitor as start and
            // cancel.
            synchronized (FirmwareUpdater.this) {
                if (finished) {
                    return;
                }
                // Any other state change ends the update: after Exit Bootloader the disconnect
                // counts as success, otherwise it is a failure.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices();
                } else if (command == CMD_EXIT_BOOTLOADER) {
                    // The device restarts into the new firmware after Exit Bootloader.
                    succeed();
                } else {
                    Log.e(TAG, "Connection lost, status " + status);
                    fail();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            synchronized (FirmwareUpdater.this) {
                if (finished) {
                    return;
                }
                // Each lookup may give null, so the single descriptor check covers a failed
                // discovery, a missing service and a missing characteristic;
                // setCharacteristicNotification only turns on local delivery.
                BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? g.getService(SERVICE) : null;
                characteristic = service != null ? service.getCharacteristic(CHARACTERISTIC) : null;
                BluetoothGattDescriptor descriptor = characteristic != null ? characteristic.getDescriptor(CCC_DESCRIPTOR) : null;
                if (descriptor == null || !g.setCharacteristicNotification(characteristic, true)) {
                    Log.e(TAG, "No bootloader service");
                    fail();
                    return;
                }
                // Writing the client configuration descriptor makes the device notify; the first
                // command waits for this write to finish, or its response could arrive before
                // notifications are on.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!g.writeDescriptor(descriptor)) {
                    fail();
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            synchronized (FirmwareUpdater.this) {
                if (finished) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail();
                    return;
                }
                // Enter Bootloader starts the command chain; its response carries the silicon ID
                // that onResponse checks.
                send(CMD_ENTER_BOOTLOADER, new byte[0]);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            synchronized (FirmwareUpdater.this) {
                if (finished) {
                    return;
                }
                // Exit Bootloader counts as done once its write completes, whatever the status.
                // For other commands a successful write does nothing here; the notification drives
                // the next step.
                if (command == CMD_EXIT_BOOTLOADER) {
                    // Exit Bootloader has no response.
                    succeed();
                } else if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(TAG, "Write failed, status " + status);
                    fail();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Older platform versions deliver notifications through this overload and newer ones
            // through the overload that passes the value; both feed onResponse.
            onResponse(c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            onResponse(value);
        }
    };

    private synchronized void onResponse(byte[] response) {
        if (finished) {
            return;
        }
        // responseData rejects bad framing, a wrong length or checksum, and any non-zero status,
        // so each case below sees only the payload of a success.
        byte[] data = Cyacd.responseData(response, firmware.checksumType);
        if (data == null) {
            Log.e(TAG, "Bad response to command " + command);
            fail();
            return;
        }
        // min keeps the index in range after the last row, when rowIndex equals rows.size() and
        // the Verify Checksum response arrives; parse guarantees at least one row, so size() - 1
        // is never negative.
        Cyacd.Row row = firmware.rows.get(Math.min(rowIndex, firmware.rows.size() - 1));
        switch (command) {
            // The file stores the silicon ID big-endian and the response sends it little-endian:
            // for 0x12345678 the response must start 78 56 34 12, followed by the revision byte.
            case CMD_ENTER_BOOTLOADER:
                // Silicon ID (4 bytes, LE) and revision (1) come first, then the bootloader version.
                if (data.length < 5 || ((data[0] & 0xFF) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 24)) != firmware.siliconId
                        || (data[4] & 0xFF) != firmware.siliconRev) {
                    Log.e(TAG, "Firmware is for another device");
                    fail();
                    return;
                }
                sendRow();
                break;
            case CMD_GET_FLASH_SIZE:
                if (data.length < 4) {
                    fail();
                    return;
                }
                // Recording the array lets sendRow go on to the data; a later row with another
                // array ID asks again.
                sizedArrayId = row.arrayId;
                // Both row numbers are 2 bytes little-endian: 00 01 FF 01 gives startRow 256 and
                // endRow 511.
                startRow = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                endRow = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
                sendRow();
                break;
            // The bootloader answers each Send Data chunk, and that answer moves on to the next
            // chunk or to Program Row.
            case CMD_SEND_DATA:
                sendRow();
                break;
            case CMD_PROGRAM_ROW:
                // Verify Row names the same array and row, with the row number little-endian.
                send(CMD_VERIFY_ROW, new byte[]{(byte) row.arrayId, (byte) row.rowNum, (byte) (row.rowNum >> 8)});
                break;
            case CMD_VERIFY_ROW:
                // The expected value is the line checksum plus the row's header bytes, as
                // Row.dataChecksum computes it.
                if (data.length < 1 || (data[0] & 0xFF) != row.dataChecksum()) {
                    Log.e(TAG, "Row " + row.rowNum + " verification failed");
                    fail();
                    return;
                }
                rowIndex++;
                rowOffset = 0;
                // With 4 rows, verifying the third reports 0.75, and the last row reports 1 before
                // Verify Checksum is sent.
                report(Progress.WRITING, (float) rowIndex / firmware.rows.size());
                if (rowIndex < firmware.rows.size()) {
                    sendRow();
                } else {
                    send(CMD_VERIFY_CHECKSUM, new byte[0]);
                }
                break;
            case CMD_VERIFY_CHECKSUM:
                // A zero first byte means the bootloader found the application checksum wrong.
                if (data.length < 1 || data[0] == 0) {
                    Log.e(TAG, "Application checksum invalid");
                    fail();
                    return;
                }
                send(CMD_EXIT_BOOTLOADER, new byte[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the next packet of the current row: Get Flash Size for a new array, Send Data while the
     * rest does not fit one Program Row, then Program Row with the rest.
     */
    private void sendRow() {
        // Called only while rowIndex < rows.size(): after Enter Bootloader, Get Flash Size or Send
        // Data for the current row, and after Verify Row only while rows remain.
        Cyacd.Row row = firmware.rows.get(rowIndex);
        if (row.arrayId != sizedArrayId) {
            send(CMD_GET_FLASH_SIZE, new byte[]{(byte) row.arrayId});
            return;
        }
        // The range is inclusive; a row outside it stops the update before any of its data is
        // sent.
        if (row.rowNum < startRow || row.rowNum > endRow) {
            Log.e(TAG, "Row " + row.rowNum + " is outside the flash");
            fail();
            return;
        }
        int rest = row.data.length - rowOffset;
        // A 128-byte row goes out as 12 Send Data chunks of 10 bytes (rowOffset 120), then Program
        // Row with the last 8. A 130-byte row ends with Program Row carrying 10, because rest must
        // exceed 10 to be split.
        if (rest > DATA_PER_PACKET) {
            byte[] chunk = new byte[DATA_PER_PACKET];
            System.arraycopy(row.data, rowOffset, chunk, 0, chunk.length);
            rowOffset += chunk.length;
            send(CMD_SEND_DATA, chunk);
            return;
        }
        // Program Row data is the array ID, the row number little-endian, then whatever the chunks
        // have not sent.
        byte[] program = new byte[rest + 3];
        program[0] = (byte) row.arrayId;
        program[1] = (byte) row.rowNum;
        program[2] = (byte) (row.rowNum >> 8);
        System.arraycopy(row.data, rowOffset, program, 3, rest);
        send(CMD_PROGRAM_ROW, program);
    }

    private void send(int command, byte[] data) {
        // Recorded before the write because the write, response and connection callbacks interpret
        // their event by it.
        this.command = command;
        characteristic.setValue(Cyacd.packet(command, data, firmware.checksumType));
        // WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite reports the
        // status of each write.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // A false return means the write was not started and no callback will follow, so the
        // update ends here.
        if (!gatt.writeCharacteristic(characteristic)) {
            Log.e(TAG, "Write of command " + command + " not started");
            fail();
        }
    }

    private void succeed() {
        // The connection is closed before the listener hears of the end, and finished makes any
        // late callback return at once.
        finished = true;
        close();
        report(Progress.DONE, 1f);
    }

    private void fail() {
        finished = true;
        close();
        report(Progress.CANCELED, 0f);
    }

    private void close() {
        // Setting gatt to null makes a second close do nothing; it is still null when start fails
        // before connecting.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private void report(Progress stage, float fraction) {
        // One read of the volatile field, so a listener cleared between the check and the call
        // cannot be called as null.
        ProgressListener l = listener;
        if (l != null) {
            l.onFirmwareUpdate(stage, fraction);
        }
    }
}
