/*
 * Models one thermostat reached over Bluetooth Low Energy, keeping its buffered state in the
 * superclass and mirroring changes to GATT characteristics. fromBleDevice builds an instance from
 * a scan record. connect() opens GATT on the main thread while a timeout runs on a separate
 * handler thread. gattCallback then drives the sequence: connection, service discovery, a PIN
 * write through writePinCode, startInitialize, a forced language write, readAllCharacteristics,
 * chained reads ending with the manual temperature, and finally onInitialized, which writes the
 * phone's time and any pending configuration. Setters update the superclass and queue a write that
 * is sent only once initialized; writes go out one at a time through writeQueue and isWriting,
 * advanced from onCharacteristicWrite.
 */
package com.obronex.eco2.model.thermostat;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.base.Eco2Application;
import com.obronex.eco2.communication.ble.BLEService;
import com.obronex.eco2.model.alerts.Eco2Alert;
import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.eco2.model.thermostat.properties.Orientation;
import com.obronex.eco2.model.thermostat.properties.WeekdayIndex;
import com.obronex.eco2.model.thermostat.properties.WeekdaySchedule;
import com.obronex.eco2.util.Analytics;
import com.obronex.eco2.util.BitHelper;
import com.obronex.eco2.util.CharacteristicReader;
import com.obronex.eco2.util.CharacteristicWriter;
import com.obronex.eco2.util.CountryHelper;
import com.obronex.eco2.util.DebugHelper;
import com.obronex.eco2.util.EcoLog;
import com.obronex.eco2.util.UuidHelper;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BLEThermostat extends BufferedThermostat {
    public static final String TAG = "BLEThermostat";
    /**
     * Both actions go out through LocalBroadcastManager, so only receivers inside this app get
     * them; the RSSI intent carries the value as an int under EXTRA_RSSI.
     */
    public static final String BROADCAST_DISCONNECT_INTENT = "BLEThermostat.BROADCAST_DISCONNECT_INTENT";
    public static final String BROADCAST_RSSI_INTENT = "BLEThermostat.BROADCAST_RSSI_INTENT";
    public static final String EXTRA_RSSI = "BLEThermostat.EXTRA_RSSI";

    /**
     * Timeout in milliseconds for a connection attempt or service discovery: 50000 when
     * Build.MANUFACTURER matches the literal in the condition ignoring case, 25000 otherwise. Both
     * sides are lowercased with the default locale before the compare.
     */
    private static final int CONNECTION_TIMEOUT_DELAY =
            (Build.MANUFACTURER.toLowerCase().equals("huawei".toLowerCase())) ? 50000 : 25000;

    // GATT status reported when the connection timed out
    private static final int GATT_CONN_TIMEOUT = 8;

    @Expose
    private BluetoothDevice device;

    @Expose
    private BluetoothGatt gatt;


    /**
     * Characteristics still to be read during initialization; reads are issued one at a time, the
     * next one polled from onCharacteristicRead after the previous completes.
     */
    private final Queue<BluetoothGattCharacteristic> readQueue = new LinkedList<BluetoothGattCharacteristic>();
    /**
     * Writes waiting for the GATT stack; the head stays here until gatt.writeCharacteristic
     * accepts it.
     */
    private final Queue<BluetoothGattCharacteristic> writeQueue = new LinkedList<BluetoothGattCharacteristic>();
    /**
     * Created lazily by startConnectionTimer on its own HandlerThread, so the timeout runnable
     * runs on that thread rather than on the main looper.
     */
    private Handler connectionHandler;

    /**
     * Fires when a connection attempt or service discovery takes longer than
     * CONNECTION_TIMEOUT_DELAY. It tears the link down itself, without deinitialize or the
     * disconnect broadcast, stops scanning, tells the model the disconnect was expected and queues
     * a red generic alert.
     */
    private final Runnable connectionTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            EcoLog.d(TAG, "connectionTimeOutRunnable#run() called [" + connectionTimeOutRunnable.toString() + "]");
            // Nothing happens when gatt is already null, as after deinitialize or the final failed
            // retry; the alert is then not shown either.
            if (gatt != null) {
                gatt.close();
                gatt = null;
                // The next connection starts over, so its discovery notifies the listeners again.
                connected = false;
                initialized = false;
                if (broadcastRssiTimer != null) {
                    broadcastRssiTimer.cancel();
                }
                BLEService.getInstance().stopScan();
                Eco2Model.expectedDisconnect();
                Eco2Model.getAlerts().offer(new Eco2Alert.Builder()
                        .setTitleRes(R.string.alerts_generic_text)
                        .setBackgroundColor(0xFFFF0000)
                        .build());
                // Also resets retries to 0, so a later connect() gets its three retries again.
                stopConnectionTimer();
            }
        }
    };

    @Expose
    private String macAddress;

    /**
     * True between a write the stack accepted and its onCharacteristicWrite; while true,
     * writeQueueAdvance sends nothing.
     */
    private boolean isWriting = false;
    /**
     * Set by onInitialized and cleared on disconnect, timeout or final retry failure;
     * isInitialized also needs gatt, and non-forced writes are dropped until both hold.
     */
    private boolean initialized = false;
    /**
     * Set once services are discovered or the MTU changes; onServicesDiscovered uses it to notify
     * listeners only once per connection.
     */
    private boolean connected = false;
    /**
     * Set from BLEService's cache for this address in startInitialize; in setup mode with the
     * secret characteristic present, startInitialize returns before assigning it.
     */
    private byte[] secret;
    private boolean isFirmwareVerified;
    /**
     * Set by rereadSetpoint and cleared when the manual temperature read completes.
     */
    private boolean isRereadingSetpoint;
    /**
     * Result of the last PIN write: true only when its status was GATT_SUCCESS.
     */
    private boolean isPinCorrect;
    /**
     * isErrorAvailable and isSetupMode come from bits 1 and 2 of the status digit in the scan
     * record; see fromBleDevice.
     */
    private boolean isErrorAvailable;
    private boolean isSetupMode;
    private BroadcastRssiTimer broadcastRssiTimer = null;
    /**
     * Failed connection attempts since the last stopConnectionTimer, which resets it to 0;
     * onConnectionStateChange retries while it is below 3.
     */
    private int retries = 0;
    /**
     * Static, so shared by every instance: the time of the latest onInitialized of any thermostat,
     * from which deinitialize measures connected time.
     */
    private static long connectedDateInMilis = 0;

    /**
     * Device information strings; in this class they are assigned only through their setters.
     */
    private String hardwareRevision;
    private String serialNumber;
    private String modelNumber;
    private String manufacturer;
    private String firmwareRevision;

    /**
     * Builds an unconnected thermostat from a scan record string split on ';'. Two parts mean a
     * bootloader marker and a name; three parts add a leading single-character status digit. Any
     * other shape, a null record or a non-numeric digit returns null.
     */
    public static BLEThermostat fromBleDevice(BluetoothDevice device, String scanRecord) {
        String name;
        boolean bootloader;
        byte pinInformation = 0;

        if (scanRecord == null) {
            return null;
        }

        String[] msgSplit = scanRecord.split(";");
        // Rejects fewer than 2 or more than 3 parts, and 3 parts whose first part isn't exactly
        // one character, e.g. a two-character first part.
        if (msgSplit.length < 2 || msgSplit.length > 3 || (msgSplit.length == 3 && msgSplit[0].length() != 1)) {
            return null;
        }

        // A name stored for this MAC address in BLEService's known devices takes precedence over
        // the advertised one.
        name = BLEService.getInstance().getKnownDevices().get(device.getAddress());

        if (msgSplit.length == 2) {
            if (name == null) {
                name = msgSplit[1];
            }
            // The thermostat counts as in bootloader when the marker part starts with "00".
            bootloader = msgSplit[0].startsWith("00");
        } else {
            if (name == null) {
                name = msgSplit[2];
            }
            bootloader = msgSplit[1].startsWith("00");

            try {
                // Byte.valueOf on a single character accepts only a digit, so pinInformation
                // ranges 0 to 9; a letter or sign throws and the record is dropped.
                pinInformation = Byte.valueOf(msgSplit[0]);
            } catch (NumberFormatException e) {
                EcoLog.w(TAG, "Could not parse status byte.", e);
                return null;
            }
        }


        BLEThermostat thermostat = new BLEThermostat();
        thermostat.setDevice(device);
        // Bits of the status digit: e.g. "5" is binary 101, meaning pin set, no error, setup mode.
        // With a two-part record all three stay false.
        thermostat.pinSet = BitHelper.isBitSet(pinInformation, 0);
        thermostat.isErrorAvailable = BitHelper.isBitSet(pinInformation, 1);
        thermostat.isSetupMode = BitHelper.isBitSet(pinInformation, 2);
        // setMode and setBootloader here write nothing to the device: gatt is still null, so
        // isInitialized is false and only the buffered state changes.
        thermostat.setMode(Mode.UNKNOWN);
        thermostat.name = name;
        thermostat.setBootloader(bootloader);
        thermostat.setMacAddress(device.getAddress());

        return thermostat;
    }

    /**
     * Receives every GATT event for connections opened by connect() and drives the connection and
     * initialization sequence.
     */
    final private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            EcoLog.d(TAG, "onConnectionStateChange() called with: bluetoothGatt = [" + bluetoothGatt + "], status = [" + status + "], newState = [" + getStateString(newState) + "]");
            // Events from a BluetoothGatt other than the current one, such as one replaced by
            // connect() during a retry, are closed and ignored; this also stops the timer and
            // resets retries.
            if (!bluetoothGatt.equals(gatt)) {
                EcoLog.e(TAG, "onConnectionStateChange: !bluetoothGatt.equals(gatt)");
                bluetoothGatt.close();
                stopConnectionTimer();
                return;
            }

            // Any status other than success or GATT_CONN_TIMEOUT counts as a failed attempt.
            // Attempts with retries at 0, 1 and 2 are retried, each restarting the timeout. The
            // fourth failure closes gatt and gives up without deinitialize or the disconnect
            // broadcast; the next connection starts over.
            if (status != BluetoothGatt.GATT_SUCCESS && status != GATT_CONN_TIMEOUT) {
                EcoLog.i(TAG, "onConnectionStateChange: connection failed with status = " + status + ". Retrying...");
                if (broadcastRssiTimer != null) {
                    broadcastRssiTimer.cancel();
                }
                if (retries < 3) {
                    // For statuses 62 and 133 the old object is closed and connect() builds a
                    // fresh one; gatt stays null until connect()'s posted runnable runs. Any other
                    // status reconnects the same object.
                    if (status == 62) {
                        EcoLog.i(TAG, "Did receive error 62(GATT_CONN_FAIL_ESTABLISH) performing retry number: " + retries);
                        gatt.close();
                        gatt = null;
                        connect();
                    } else if (status == 133) {
                        EcoLog.i(TAG, "Did receive error 133(GATT_ERROR) performing retry number: " + retries);
                        gatt.close();
                        gatt = null;
                        connect();
                    } else {
                        bluetoothGatt.connect();
                    }
                    // Restarts the timeout for this attempt; connect() already started it, and
                    // restarting only moves the deadline.
                    startConnectionTimer();
                    retries++;
                } else {
                    gatt.close();
                    gatt = null;
                    connected = false;
                    initialized = false;
                    stopConnectionTimer();
                }
                return;
            }


            // Connected: the timer stops, which also resets retries, and when the cache refresh
            // reports success this thread waits 1000 ms before discovery.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                stopConnectionTimer();
                if (refreshDeviceCache(gatt)) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                // Any RSSI timer of a previous link is cancelled before a new one polls this gatt
                // every 2500 ms.
                if (broadcastRssiTimer != null) {
                    broadcastRssiTimer.cancel();
                }
                broadcastRssiTimer = new BroadcastRssiTimer(gatt);
                broadcastRssiTimer.start();
                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                // The discovery result arrives in onServicesDiscovered; the timer restarted below
                // covers it and is stopped there on success.
                bluetoothGatt.discoverServices();
                startConnectionTimer();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED ||
                    (status != BluetoothGatt.GATT_SUCCESS && status == GATT_CONN_TIMEOUT)) {
                stopConnectionTimer();
                EcoLog.d(TAG, "Disconnected from GATT server for device: " + bluetoothGatt.getDevice());
                if (broadcastRssiTimer != null) {
                    broadcastRssiTimer.cancel();
                }
                broadcastRssiTimer = null;
                bluetoothGatt.close();
                // deinitialize closes gatt again and sets it to null; gatt is the same object as
                // bluetoothGatt here because of the check at the top.
                deinitialize();
                // Sent after deinitialize, so receivers see isConnected() and isInitialized() as
                // false.
                LocalBroadcastManager.getInstance(Eco2Application.getAppContext()).sendBroadcast(new Intent(BROADCAST_DISCONNECT_INTENT));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Success stops the timeout. Because connected stays true until a disconnect, repeated
            // discoveries on one link notify listeners only once. A failed discovery only logs and
            // leaves the timer running, so the timeout closes the link.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                stopConnectionTimer();
                if (connected) {
                    return;
                }
                connected = true;
                Eco2Model.notifyThermostatUpdateListeners();
                EcoLog.d(TAG, "onServicesDiscovered() called with: gatt = [" + gatt + "], status = [" + status + "]");
            } else {
                EcoLog.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            EcoLog.d(TAG, Thread.currentThread().getName() + ": onCharacteristicRead() called with: gatt = [" + gatt + "], characteristic = [" + characteristic + "], status = [" + status + "]");
            // A read that fails, brings no value or cannot be parsed drops the link, as the rest of
            // the reads depend on it; the next connection reads everything again.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                EcoLog.w(TAG, "onCharacteristicRead: failed to read characteristic '" + characteristic.getUuid().toString() + "'. Status = " + status);
                disconnect();
                return;
            }

            final byte[] values = characteristic.getValue();
            if (values == null) {
                EcoLog.w(TAG, "onCharacteristicRead: values == null");
                disconnect();
                return;
            } else {
                if (!CharacteristicReader.tryParseCharacteristic(characteristic, BLEThermostat.this)) {
                    EcoLog.e(TAG, "Failed to parse characteristic " + characteristic.getUuid());
                    disconnect();
                    return;
                }

                // The setup secret is read alone from startInitialize, not from readQueue. Instead
                // of chaining reads, it continues initialization with the forced language write,
                // whose callback starts readAllCharacteristics.
                if (characteristic.getUuid().equals(UuidHelper.uuidFromStringResource(R.string.uuid_setup_secret))) {
                    writeCharacteristic(R.string.uuid_language, true);
                    return;
                }

                EcoLog.d(TAG, "onCharacteristicRead: for " + characteristic.getUuid());
            }

            UUID manualTemperatureUuid = UuidHelper.uuidFromStringResource(R.string.uuid_manual_temperature);
            boolean isManualTemperature = manualTemperatureUuid.equals(characteristic.getUuid());

            // Drains readQueue one read per callback, each started only when the previous has
            // completed.
            if (readQueue.size() > 0) {
                gatt.readCharacteristic(readQueue.poll());
            } else if (isManualTemperature || initialized) {
                if (isManualTemperature && isRereadingSetpoint) {
                    isRereadingSetpoint = false;
                    onInitialized();
                } else {
                    onInitialized();
                }
            } else {
                // Otherwise the queue has just run out during first initialization, and manual
                // temperature is not in readAllCharacteristics' list, so it is read last. Example:
                // the last queued read returns and initialized is false, so this read is issued,
                // and its callback then takes the branch above.
                UUID serviceUUID = UuidHelper.uuidFromStringResource(R.string.uuid_eco2service);
                BluetoothGattService service = gatt.getService(serviceUUID);
                BluetoothGattCharacteristic nexCharacteristic = service.getCharacteristic(manualTemperatureUuid);

                if (nexCharacteristic != null) {
                    gatt.readCharacteristic(nexCharacteristic);
                } else {
                    onInitialized();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A finished write frees the queue first, whatever its status, so a failed write
            // doesn't block later ones.
            writeQueueFinish();

            if (status != BluetoothGatt.GATT_SUCCESS) {
                // GATT_WRITE_NOT_PERMITTED continues like success, so a rejected PIN reaches the
                // branch below with isPinCorrect false; every other failure stops here.
                if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                } else {
                    EcoLog.w(TAG, "onCharacteristicWrite failed");
                    return;
                }
            }

            UUID uuid = characteristic.getUuid();
            if (uuid == null) {
                EcoLog.w(TAG, "onCharacteristicWrite: UUID == null");
                return;
            } else {
                EcoLog.w(TAG, "onCharacteristicWrite: UUID: " + uuid);
            }

            if (uuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_pin))) {
                // A correct PIN starts initialization; a rejected one only notifies listeners,
                // which can read isPinCorrect().
                isPinCorrect = status == BluetoothGatt.GATT_SUCCESS;
                if (isPinCorrect) {
                    startInitialize();
                } else {
                    Eco2Model.notifyThermostatUpdateListeners();
                }
            } else if (uuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_device_name))) {
                Eco2Model.notifyThermostatUpdateListeners();
            } else if (uuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_bootloader))) {
                // A bootloader write marks the next disconnect as expected in the model and
                // restarts scanning.
                Eco2Model.expectedDisconnect();
                BLEService.getInstance().startScan();
            } else if (uuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_language))) {
                // The language write is the step between startInitialize and reading all
                // characteristics.
                readAllCharacteristics();
            }
            EcoLog.v(TAG, "onCharacteristicWrite: for " + characteristic.getUuid() + ", status = " + status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Unlike onServicesDiscovered, an MTU change sets connected and notifies listeners
            // every time, whatever the status.
            super.onMtuChanged(gatt, mtu, status);
            EcoLog.d(TAG, "onMtuChanged() called with: mtu = [" + mtu + "], status = [" + status + "]");
            connected = true;
            Eco2Model.notifyThermostatUpdateListeners();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            EcoLog.v(TAG, "onReadRemoteRssi() called with: gatt = [" + gatt + "], rssi = [" + rssi + "], status = [" + status + "], Device = [" + (gatt.getDevice() == null ? "null" : gatt.getDevice().getAddress()) + "]");
            // Broadcasts each RSSI result whatever its status; BroadcastRssiTimer triggers these
            // every 2500 ms.
            Intent intent = new Intent(BROADCAST_RSSI_INTENT);
            intent.putExtra(EXTRA_RSSI, rssi);
            LocalBroadcastManager.getInstance(Eco2Application.getAppContext()).sendBroadcast(intent);
        }

    };

    /**
     * Turns a connection state into a name for logs; unknown values are printed as numbers.
     */
    private String getStateString(int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            return "STATE_CONNECTED";
        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
            return "STATE_CONNECTING";
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            return "STATE_DISCONNECTED";
        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
            return "STATE_DISCONNECTING";
        } else {
            return String.valueOf(newState);
        }
    }

    /**
     * Called once a PIN write succeeds. In setup mode it reads the secret characteristic and
     * returns, leaving the next step to that read's callback; if the characteristic is missing, it
     * falls back to the cached secret or disconnects without one. Otherwise it stores the cached
     * secret, which may be null, and forces the language write, since isInitialized is still
     * false.
     */
    public void startInitialize() {
        Log.i(TAG, "Start initialize on " + this);
        byte[] secret = BLEService.getInstance().getSecret(getDevice().getAddress());
        if (this.isSetupMode) {
            BluetoothGattService service = gatt.getService(UuidHelper.uuidFromStringResource(R.string.uuid_eco2service));
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UuidHelper.uuidFromStringResource(R.string.uuid_setup_secret));
            if (characteristic != null) {
                gatt.readCharacteristic(characteristic);
                return;
            } else {
                EcoLog.w(TAG, "startInitialize: \"Secret\" characteristic not found. Looking in cache or disconnecting.");
                if (secret == null) {
                    disconnect();
                    return;
                }
            }
        }
        setSecret(secret);
        writeCharacteristic(R.string.uuid_language, true);
    }

    public boolean isPinCorrect() {
        return isPinCorrect;
    }

    public boolean isErrorAvailable() {
        return isErrorAvailable;
    }

    public boolean isSetupMode() {
        return isSetupMode;
    }

    public void setSetupMode(boolean setupMode) {
        isSetupMode = setupMode;
    }

    /**
     * Settings setters follow one pattern: the superclass updates the buffered value, then the
     * settings characteristic, composed by CharacteristicWriter from this thermostat, is queued
     * only when initialized. setChildLock and most others also stamp the model's settings-written
     * date, whether or not the write happened.
     */
    public void setChildLock(boolean childLock) {
        super.setChildLock(childLock);
        EcoLog.d(TAG, "setChildLock: " + childLock);
        writeCharacteristic(R.string.uuid_settings);
        Eco2Model.setLastSettingsWrittenDate();
    }

    /**
     * Unlike setChildLock, setMounted, setVacationTemperature, setCalibrated and setReturnMode
     * don't update the settings-written date.
     */
    public void setMounted(boolean mounted) {
        super.setMounted(mounted);
        EcoLog.d(TAG, "setMounted:" + mounted);
        writeCharacteristic(R.string.uuid_settings);
    }

    public void setDaylightSaving(boolean daylightSaving) {
        super.setDaylightSaving(daylightSaving);
        EcoLog.d(TAG, "setDaylightSaving:" + daylightSaving);
        writeCharacteristic(R.string.uuid_settings);
        Eco2Model.setLastSettingsWrittenDate();
    }

    public void setForecast(boolean forecast) {
        super.setForecast(forecast);
        EcoLog.d(TAG, "setForecast:" + forecast);
        Eco2Model.setLastSettingsWrittenDate();
        writeCharacteristic(R.string.uuid_settings);
    }

    public void setDisplayOrientation(Orientation displayOrientation) {
        super.setDisplayOrientation(displayOrientation);
        EcoLog.d(TAG, "setDisplayOrientation:" + displayOrientation);
        writeCharacteristic(R.string.uuid_settings);
        Eco2Model.setLastSettingsWrittenDate();
    }

    public void setThermostatOrientation(Orientation orientation) {
        super.setThermostatOrientation(orientation);
        EcoLog.d(TAG, "setThermostatOrientation:" + orientation);
        writeCharacteristic(R.string.uuid_settings);
        Eco2Model.setLastSettingsWrittenDate();
    }

    public void setMin(float min) {
        super.setMin(min);
        EcoLog.d(TAG, "setMin:" + String.valueOf(min));
        writeCharacteristic(R.string.uuid_settings);
        Eco2Model.setLastSettingsWrittenDate();
    }

    public void setMax(float max) {
        super.setMax(max);
        EcoLog.d(TAG, "setMax:" + String.valueOf(max));
        writeCharacteristic(R.string.uuid_settings);
        Eco2Model.setLastSettingsWrittenDate();
    }

    public void setVacationTemperature(float vacationTemperature) {
        super.setVacationTemperature(vacationTemperature);
        EcoLog.d(TAG, "setVacationTemperature:" + String.valueOf(vacationTemperature));
        writeCharacteristic(R.string.uuid_settings);
    }

    public void setFrost(float frost) {
        super.setFrost(frost);
        EcoLog.d(TAG, "setFrost:" + String.valueOf(frost));
        writeCharacteristic(R.string.uuid_settings);
        Eco2Model.setLastSettingsWrittenDate();
    }

    /**
     * Does nothing when the mode is unchanged. The settings write needs initialization, but the
     * schedule and vacation bookkeeping in the model runs either way.
     */
    public void setMode(Mode mode) {
        Mode previousMode = getMode();
        if (!previousMode.equals(mode)) {
            super.setMode(mode);
            EcoLog.d(TAG, "setMode:" + String.valueOf(mode));
            if (isInitialized()) {
                writeCharacteristic(R.string.uuid_settings);
            }

            // Leaving SCHEDULE passes true and entering it passes false; a change away from
            // SCHEDULE takes only the first branch.
            if (Mode.SCHEDULE.equals(previousMode)) {
                // No matter what mode we switch into - the schedule had been updated
                Eco2Model.setLastScheduleWrittenDate(true);
            } else if (Mode.SCHEDULE.equals(mode)) {
                // We switched into the schedule mode even from OFF
                Eco2Model.setLastScheduleWrittenDate(false);
            }

            // If we enter or leave a vacation - handle it
            if (!Mode.UNKNOWN.equals(previousMode) &&
                    (Mode.VACATION.equals(mode) || Mode.VACATION.equals(previousMode))) {
                // Skipped when coming from UNKNOWN, as for the first mode after fromBleDevice.
                // Example: VACATION to SCHEDULE first calls setLastScheduleWrittenDate(false),
                // then onVacationChange runs here, the set point becomes the current temperature
                // and setLastScheduleWrittenDate(true) follows.
                onVacationChange();
                if (Mode.VACATION.equals(previousMode)) {
                    // setSetPointTemperature writes the manual temperature only when the value
                    // differs and the new mode isn't PAUSE.
                    setSetPointTemperature(getCurrentTemperature());
                    Eco2Model.setLastScheduleWrittenDate(true);
                }
            }
        }
    }

    /**
     * After the superclass leaves pause, the cache is refreshed and 200 ms later, on the main
     * thread, the set point is read back from the device.
     */
    public void leavePauseMode() {
        super.leavePauseMode();

        refreshDeviceCache(gatt);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                rereadSetpoint();
            }
        }, 200);
    }

    /**
     * Reads the manual temperature with isRereadingSetpoint set; with an empty readQueue, its
     * callback runs onInitialized again, which rewrites the time. The two connection states are
     * queried only for the log. If the characteristic is missing, listeners are notified and the
     * flag stays set.
     */
    private void rereadSetpoint() {
        EcoLog.d(TAG, Thread.currentThread().getName() + ": rereadSetpoint() called");
        isRereadingSetpoint = true;

        UUID serviceUUID = UuidHelper.uuidFromStringResource(R.string.uuid_eco2service);
        UUID uuidToRead = UuidHelper.uuidFromStringResource(R.string.uuid_manual_temperature);

        BluetoothGattService service = gatt.getService(serviceUUID);
        BluetoothGattCharacteristic nexCharacteristic = service.getCharacteristic(uuidToRead);

        if (nexCharacteristic != null) {
            BluetoothManager manager = (BluetoothManager) Eco2Application.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
            int gattConnectionState = manager.getConnectionState(device, BluetoothProfile.GATT);
            int gattServerConnectionState = manager.getConnectionState(device, BluetoothProfile.GATT_SERVER);
            boolean couldRead = gatt.readCharacteristic(nexCharacteristic);
            EcoLog.d(TAG, Thread.currentThread().getName() + ": rereadSetpoint: couldRead=" + couldRead + ". readQueue size=" + readQueue.size() + ". gattConnectionState = " + gattConnectionState + ". gattServerConnectionState = " + gattServerConnectionState);
        } else {
            Eco2Model.notifyThermostatUpdateListeners();
        }
    }

    public void setVacation(Date start, Date end) {
        // Return early if no change is induced by this call
        final Date existingEnd = getVacationEnd();
        final Date existingStart = getVacationStart();
        // Returns early only when both new and existing dates are non-null and equal; a null
        // argument always proceeds.
        if (start != null
                && end != null
                && existingEnd != null
                && existingStart != null
                && start.equals(existingStart)
                && end.equals(existingEnd)) {
            EcoLog.w(TAG, "No changes to vacation, ignoring change request.");
            return;
        }

        // Snapshots before and after the change tell an update (planned both times) from a new or
        // removed vacation.
        boolean vacationPlannedBefore = Eco2Model.isVacationPlanned();
        super.setVacation(start, end);
        boolean vacationPlanned = Eco2Model.isVacationPlanned();

        // Only mark as written once initialized
        if (isInitialized()) {
            onVacationChange();
            Eco2Model.setLastVacationWrittenDate();
            Eco2Model.setLastVacationWrittenWasUpdate(vacationPlannedBefore && vacationPlanned);
            writeCharacteristic(R.string.uuid_settings);
        }

    }

    public void setSetPointTemperature(float setPointTemperature) {
        final float currentElement = getSetPointTemperature();
        super.setSetPointTemperature(setPointTemperature);
        // The buffered value always changes, but the write is skipped in PAUSE or when the value
        // is unchanged by exact float compare; e.g. 21.5 set over 21.5 sends nothing.
        if (getMode() != Mode.PAUSE && currentElement != setPointTemperature) {
            EcoLog.d(TAG, "setSetPointTemperature:" + String.valueOf(setPointTemperature));
            writeCharacteristic(R.string.uuid_manual_temperature);
        }
    }

    public void setAtHomeTemperature(float atHomeTemperature) {
        final float currentElement = getAtHomeTemperature();
        super.setAtHomeTemperature(atHomeTemperature);
        // The buffered value is updated either way; only the first schedule characteristic is
        // written, and only when the value changed.
        if (currentElement == atHomeTemperature) {
            return;
        }
        EcoLog.d(TAG, "setAtHomeTemperature:" + String.valueOf(atHomeTemperature));
        writeCharacteristic(R.string.uuid_schedule1);
    }

    public void setAwayTemperature(float awayTemperature) {
        final float currentElement = getAwayTemperature();
        super.setAwayTemperature(awayTemperature);
        if (awayTemperature == currentElement) {
            return;
        }
        EcoLog.d(TAG, "setAwayTemperature:" + String.valueOf(awayTemperature));
        writeCharacteristic(R.string.uuid_schedule1);
    }

    /**
     * Updates only the buffered schedule; writeDaySchedule is the variant that sends it.
     */
    public void setDaySchedule(WeekdayIndex weekdayIndex, WeekdaySchedule weekdaySchedule) {
        super.setDaySchedule(weekdayIndex, weekdaySchedule);
    }

    public void writeDaySchedule(WeekdayIndex weekdayIndex, WeekdaySchedule weekdaySchedule) {
        final WeekdaySchedule currentSchedule = getDaySchedule(weekdayIndex);
        setDaySchedule(weekdayIndex, weekdaySchedule);
        // The buffered schedule is replaced first; content equal by WeekdaySchedule.equals sends
        // nothing. Otherwise all three schedule characteristics are queued in order, whichever day
        // changed.
        if (currentSchedule.equals(weekdaySchedule)) {
            return;
        }
        EcoLog.d(TAG, "writeDaySchedule: WeekdayIndex: " + weekdayIndex + " WeekdaySchedule: " + weekdaySchedule.toString());
        writeCharacteristic(R.string.uuid_schedule1);
        writeCharacteristic(R.string.uuid_schedule2);
        writeCharacteristic(R.string.uuid_schedule3);

        // The schedule date is stamped only while the thermostat is in SCHEDULE mode.
        if (Mode.SCHEDULE.equals(getMode())) {
            Eco2Model.setLastScheduleWrittenDate(false);
        }
    }

    /**
     * setPin and setPinSet write the thermostat code characteristic when initialized; writePinCode
     * writes a different PIN characteristic, whose write result gates initialization.
     */
    public void setPin(byte[] pin) {
        super.setPin(pin);
        EcoLog.d(TAG, "setPin: " + pin.length + " bytes");
        writeCharacteristic(R.string.uuid_thermostat_code);
    }

    public void setName(String name) {
        super.setName(name);
    }

    /**
     * setName only changes the buffered name; rename also writes it, and that write's callback
     * notifies listeners.
     */
    public void rename(String name) {
        setName(name);
        EcoLog.d(TAG, "rename: " + name);
        writeCharacteristic(R.string.uuid_device_name);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setPinSet(boolean pinSet) {
        super.setPinSet(pinSet);
        EcoLog.d(TAG, "setPinSet: " + pinSet);
        writeCharacteristic(R.string.uuid_thermostat_code);

    }

    public void setCalibrated(boolean calibrated) {
        super.setCalibrated(calibrated);
        EcoLog.d(TAG, "setCalibrated: " + calibrated);
        writeCharacteristic(R.string.uuid_settings);
    }

    public void setReturnMode(Mode returnMode) {
        super.setReturnMode(returnMode);
        EcoLog.d(TAG, "setReturnMode: " + returnMode);
        writeCharacteristic(R.string.uuid_settings);
    }

    public void setReactionTime(boolean fastReaction) {
        super.setReactionTime(fastReaction);
        EcoLog.d(TAG, "setReactionTime: " + fastReaction);
        writeCharacteristic(R.string.uuid_settings);
        Eco2Model.setLastSettingsWrittenDate();
    }

    /**
     * Once initialized, the bootloader write's callback marks the coming disconnect as expected
     * and restarts scanning.
     */
    public void setBootloader(boolean bootloader) {
        super.setBootloader(bootloader);
        EcoLog.d(TAG, "setBootloader: " + bootloader);
        writeCharacteristic(R.string.uuid_bootloader);
    }

    /**
     * Returns false without a device or while connected. Pending reads and writes are dropped and
     * the timeout starts at once. gatt is assigned later on the main thread, so right after this
     * returns it may still be null.
     */
    public boolean connect() {
        if (device != null && !isConnected()) {
            // Queues from an earlier link are cleared so their reads and writes aren't sent, and
            // the timeout starts before the GATT object even exists.
            setMacAddress(device.getAddress());
            readQueue.clear();
            writeQueueClear();
            startConnectionTimer();
            // connectGatt runs on the main looper; until the posted runnable runs, gatt keeps its
            // old value, which is null after deinitialize or a retry.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    EcoLog.d(TAG, "Connecting to device: " + device.getAddress());
                    // From API 23 the LE transport is requested explicitly; autoConnect is false
                    // in both branches, so this is a direct connect that the timeout bounds.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        gatt = device.connectGatt(Eco2Application.getAppContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        gatt = device.connectGatt(Eco2Application.getAppContext(), false, gattCallback);
                    }
                    refreshDeviceCache(gatt);
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Asks the stack to disconnect and returns at once; deinitialize and the broadcast follow in
     * onConnectionStateChange. Stopping the timer also resets retries, and firmware verification
     * is cleared even when there is no gatt.
     */
    public boolean disconnect() {
        stopConnectionTimer();
        Log.i(TAG, "disconnect ble thermostat");
        setFirmwareVerified(false);
        if (gatt == null) {
            return false;
        }
        gatt.disconnect();
        return true;
    }

    /**
     * connected alone is not enough: deinitialize and the timeout null gatt, and connect() leaves
     * the old gatt until its runnable runs.
     */
    public boolean isConnected() {
        return gatt != null && connected;
    }


    /**
     * Removing the pending runnable before posting keeps at most one timeout scheduled; each call
     * moves the deadline to CONNECTION_TIMEOUT_DELAY from now.
     */
    private void startConnectionTimer() {
        EcoLog.v(TAG, "startConnectionTimer() called [" + connectionTimeOutRunnable.toString() + "]");
        if (connectionHandler == null) {
            HandlerThread handlerThread = new HandlerThread("ConnectionTimer");
            handlerThread.start();
            connectionHandler = new Handler(handlerThread.getLooper());
        }
        connectionHandler.removeCallbacks(connectionTimeOutRunnable);
        connectionHandler.postDelayed(connectionTimeOutRunnable, CONNECTION_TIMEOUT_DELAY);
    }

    /**
     * Resets retries even when no handler exists yet; every success path and the stale-callback
     * path pass through here.
     */
    private void stopConnectionTimer() {
        retries = 0;
        EcoLog.v(TAG, "stopConnectionTimer() called [" + connectionTimeOutRunnable.toString() + "]");
        if (connectionHandler == null) {
            return;
        }

        connectionHandler.removeCallbacks(connectionTimeOutRunnable);
    }


    @Override
    public String getFirmwareRevision() {
        return this.firmwareRevision;
    }

    public void setFirmwareRevision(String value) {
        this.firmwareRevision = value;
    }

    /**
     * Assigns the inherited softwareRevision field.
     */
    public void setSoftwareRevision(String value) {
        this.softwareRevision = value;
    }

    /**
     * Stamps the vacation-written date, passing true when the model no longer has a vacation
     * planned.
     */
    private void onVacationChange() {
        if (Eco2Model.isVacationPlanned()) {
            Eco2Model.setLastVacationWrittenDate();
        } else {
            Eco2Model.setLastVacationWrittenDate(true);
        }
    }

    /**
     * Final step of initialization. initialized is set first so the setters and writes below queue
     * normally; the write queue then sends, in order, any country-default settings, the epoch time
     * and, when the model holds a configuration for this MAC, manual temperature, the three
     * schedules and settings.
     */
    private void onInitialized() {
        initialized = true;
        connectedDateInMilis = Calendar.getInstance().getTimeInMillis();
        boolean shouldSendConfig = false;
        // A device time of 0 ms since the epoch brings in the assumed country's defaults, where
        // heatControl 1 selects fast reaction. Each of these setters queues a settings write.
        if (getCurrentTime().getTime() == 0) {
            CountryHelper.CountrySettingsFor countrySettings = CountryHelper.getDefaultSettingsForAssumedCountry();
            setReactionTime(countrySettings.heatControl == 1);
            setForecast(countrySettings.forecast);
            setDaylightSaving(countrySettings.daylightSavingsTime);
        }
        Map<String, String> knownDevices = BLEService.getInstance().getKnownDevices();
        // A known device whose stored name differs gets an alert and its stored name updated. An
        // unknown one counts as a new pairing, sent as the known count plus one; e.g. 3 known
        // devices send "4".
        if (knownDevices.containsKey(device.getAddress())) {
            if (!knownDevices.get(device.getAddress()).equals(getName())) {
                showNameChangedAlert();
                BLEService.getInstance().changeKnownDevice(device.getAddress(), getName());
            }
        } else {
            Analytics.send(Analytics.Category.PAIRED_COUNT, Integer.toString(knownDevices.size() + 1));
        }
        // Passes the current value back in, so no manual temperature write is queued here.
        setSetPointTemperature(getSetPointTemperature());
        // equals compares MAC addresses, so only the model's current thermostat notifies
        // listeners.
        if (equals(Eco2Model.getThermostat())) {
            Eco2Model.notifyThermostatUpdateListeners();
        }

        ThermostatConfiguration thermostatConfig = Eco2Model.getUpdatedThermostatConfiguration();

        // A pending configuration is applied only when its MAC matches this thermostat.
        if (thermostatConfig != null && thermostatConfig.getMacAddress().equals(getMacAddress())) {
            this.setConfiguration(thermostatConfig);
            shouldSendConfig = true;
        }


        // The phone's current time replaces the device time and is always written, even when no
        // configuration is pending.
        setCurrentTime(new Date());
        EcoLog.d(TAG, "Set EPOCH time: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(getCurrentTime()));
        writeCharacteristic(R.string.uuid_epoc_time, true);

        if (shouldSendConfig) {//Push the updated configuration to the thermostat
            writeCharacteristic(R.string.uuid_manual_temperature, true);
            writeCharacteristic(R.string.uuid_schedule1, true);
            writeCharacteristic(R.string.uuid_schedule2, true);
            writeCharacteristic(R.string.uuid_schedule3, true);
            writeCharacteristic(R.string.uuid_settings, true);
            Eco2Model.notifyThermostatUpdateListeners();
        }
    }

    /**
     * Seconds connected are computed by integer division before rounding (e.g. 95,400 ms becomes
     * 95), then mapped to an analytics category. Both flags are cleared and gatt is closed and
     * nulled, after which isConnected and isInitialized return false.
     */
    private void deinitialize() {
        // Report the connected time on disconnect
        String connectedTimeCategory = Analytics.getTimeCategory(Math.round((Calendar.getInstance().getTimeInMillis() - connectedDateInMilis) / 1000L));
        Analytics.send(Analytics.Category.CONNECTED_TIME, connectedTimeCategory);

        BLEThermostat.this.connected = false;
        BLEThermostat.this.initialized = false;
        // The model disconnects only when this is its current thermostat or it has none.
        if (this.equals(Eco2Model.getThermostat()) || Eco2Model.getThermostat() == null) {
            Eco2Model.disconnect();
        }

        gatt.close();
        gatt = null;
    }

    private void showNameChangedAlert() {
        Eco2Alert nameChangedAlert = new Eco2Alert.Builder()
                .setTitleRes(R.string.alerts_new_name_title)
                .setSubtitleRes(R.string.alerts_new_name_subtitle)
                .build();

        Eco2Model.getAlerts().offer(nameChangedAlert);
    }

    /**
     * Drops pending writes and frees the slot; a callback for a write still in flight then finds
     * isWriting false and logs the mismatch instead of advancing.
     */
    private void writeQueueClear() {
        isWriting = false;
        writeQueue.clear();
    }

    /**
     * Called from every write callback; it advances the queue only when a write was marked in
     * flight.
     */
    private void writeQueueFinish() {
        if (isWriting) {
            isWriting = false;
            writeQueueAdvance();
        } else {
            EcoLog.e(TAG, "Write queue state mismatch");
        }
    }

    /**
     * Only one write is in flight at a time, and only while connected. The head is removed once
     * the stack takes it. If the stack refuses it, isWriting stays false and the head goes out
     * again on the next addToWriteQueue.
     */
    private void writeQueueAdvance() {
        if ((writeQueue.size() > 0) && !isWriting && isConnected()) {
            BluetoothGattCharacteristic writeCharacteristic = writeQueue.peek();
            Log.v(TAG, "writeQueueAdvance gatt.writeCharacteristic UUID: " + writeCharacteristic.getUuid());
            isWriting = gatt.writeCharacteristic(writeCharacteristic);
            if (isWriting) {
                writeQueue.poll();
            }
        }
    }

    /**
     * Equal entries are not merged, so the same characteristic queued twice is sent twice. Writes
     * queued while the link is down wait here until a later add or write callback advances the
     * queue.
     */
    private void addToWriteQueue(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        writeQueue.add(bluetoothGattCharacteristic);
        writeQueueAdvance();
    }

    /**
     * Queues the reads for initialization and starts the first; the rest are chained from
     * onCharacteristicRead.
     */
    private void readAllCharacteristics() {
        if (gatt == null) {
            return;
        }

        UUID serviceUUID = UuidHelper.uuidFromStringResource(R.string.uuid_eco2service);
        List<UUID> uuidList = new ArrayList<UUID>();

        uuidList.add(UuidHelper.uuidFromStringResource(R.string.uuid_thermostat_code));
        uuidList.add(UuidHelper.uuidFromStringResource(R.string.uuid_settings));
        uuidList.add(UuidHelper.uuidFromStringResource(R.string.uuid_schedule1));
        uuidList.add(UuidHelper.uuidFromStringResource(R.string.uuid_schedule2));
        uuidList.add(UuidHelper.uuidFromStringResource(R.string.uuid_schedule3));
        uuidList.add(UuidHelper.uuidFromStringResource(R.string.uuid_device_name));
        uuidList.add(UuidHelper.uuidFromStringResource(R.string.uuid_epoc_time));
        uuidList.add(UuidHelper.uuidFromStringResource(R.string.uuid_error_code));
        uuidList.add(UuidHelper.uuidFromStringResource(R.string.uuid_update_token));

        uuidList.add(UuidHelper.SOFTWARE_REVISION_CHARACTERISTIC);
        uuidList.add(UuidHelper.FIRMWARE_REVISION_CHARACTERISTIC);
        uuidList.add(UuidHelper.HARDWARE_REVISION_CHARACTERISTIC);

        uuidList.add(UuidHelper.MANUFACTURER_CHARACTERISTIC);
        uuidList.add(UuidHelper.MODEL_NUMBER_CHARACTERISTIC);
        uuidList.add(UuidHelper.SERIAL_NUMBER_CHARACTERISTIC);

        // The device information characteristics are appended to the service's list; the filter
        // below keeps only UUIDs in uuidList, in the order of that combined list.
        BluetoothGattService deviceInformationService = gatt.getService(UuidHelper.DEVICE_INFORMATION_SERVICE);
        List<BluetoothGattCharacteristic> characteristics = gatt.getService(serviceUUID).getCharacteristics();
        characteristics.add(deviceInformationService.getCharacteristic(UuidHelper.SOFTWARE_REVISION_CHARACTERISTIC));
        characteristics.add(deviceInformationService.getCharacteristic(UuidHelper.FIRMWARE_REVISION_CHARACTERISTIC));
        characteristics.add(deviceInformationService.getCharacteristic(UuidHelper.HARDWARE_REVISION_CHARACTERISTIC));

        characteristics.add(deviceInformationService.getCharacteristic(UuidHelper.MANUFACTURER_CHARACTERISTIC));
        characteristics.add(deviceInformationService.getCharacteristic(UuidHelper.MODEL_NUMBER_CHARACTERISTIC));
        characteristics.add(deviceInformationService.getCharacteristic(UuidHelper.SERIAL_NUMBER_CHARACTERISTIC));

        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (uuidList.contains(characteristic.getUuid())) {
                readQueue.add(characteristic);
            }
        }

        // An empty queue or a refused first read only logs; no retry is made here.
        if (readQueue.size() <= 0 || !gatt.readCharacteristic(readQueue.poll())) {
            EcoLog.w(TAG, "Failed to start reading characteristics.");
        }
    }

    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject)
            return true;

        if (otherObject == null)
            return false;

        if (getClass() != otherObject.getClass())
            return false;

        BLEThermostat otherThermostat = (BLEThermostat) otherObject;
        boolean isEqual = false;
        if (device == null && otherThermostat.device == null) {
            isEqual = true;
        } else if (device != null && otherThermostat.device != null) {
            isEqual = device.getAddress().equals(otherThermostat.device.getAddress());
        }
        return isEqual;
    }

    /**
     * force skips the initialization check and is used while initializing; it expects gatt to be
     * set with services discovered. A missing characteristic or a failed composition logs and
     * queues nothing.
     */
    private void writeCharacteristic(int uuidResource, boolean force) {
        EcoLog.d(TAG, "writeCharacteristic() called with: uuidResource = [" + DebugHelper.resourceName(uuidResource) + "], force = [" + force + "]");
        if (force || isInitialized()) {
            UUID serviceUUID = UuidHelper.uuidFromStringResource(R.string.uuid_eco2service);
            UUID characteristicUUID = UuidHelper.uuidFromStringResource(uuidResource);

            BluetoothGattService eco2Service = gatt.getService(serviceUUID);
            BluetoothGattCharacteristic characteristic = eco2Service.getCharacteristic(characteristicUUID);
            if (characteristic == null || !CharacteristicWriter.tryComposeCharacteristic(characteristic, this)) {
                EcoLog.w(TAG, "Could not write characteristic " + characteristicUUID + " to service " + serviceUUID);
                return;
            } else {
                addToWriteQueue(characteristic);
            }
        }
    }

    private void writeCharacteristic(int uuidResource) {
        writeCharacteristic(uuidResource, false);
    }

    /**
     * Builds a 16-bit mask from the current alerts: priority p in 1..16 sets bit p-1, and others
     * are ignored. Example: priorities 1 and 3 set bits 0 and 2, giving 5; duplicates set the same
     * bit. The write happens only when initialized.
     */
    public void writeAlertsToThermostat() {
        short errors = 0;
        for (Eco2Alert alert : Eco2Model.getAlerts()) {
            int index = alert.priority - 1;
            if (index >= 0 && index < 16) {
                errors = BitHelper.setBit(errors, index);
            }
        }

        setErrorFlags(errors);
        writeCharacteristic(R.string.uuid_error_code);
    }

    /**
     * gatt must still be open as well as initialized; deinitialize clears both.
     */
    public boolean isInitialized() {
        return gatt != null && initialized;
    }

    /**
     * Unlike writeCharacteristic, this skips the initialization check and sets the value directly,
     * because its write result is what starts initialization. It does nothing when gatt or its
     * services are absent or the eco2 service isn't found.
     */
    public void writePinCode(byte[] codeBytes) {
        if (gatt != null && gatt.getServices() != null) {
            UUID serviceUUID = UuidHelper.uuidFromStringResource(R.string.uuid_eco2service);

            for (BluetoothGattService service : gatt.getServices()) {
                if (service.getUuid().equals(serviceUUID)) {
                    BluetoothGattCharacteristic pinCodeCharacteristics = service.getCharacteristic(UuidHelper.uuidFromStringResource(R.string.uuid_pin));
                    pinCodeCharacteristics.setValue(CharacteristicWriter.convertPin(codeBytes));
                    addToWriteQueue(pinCodeCharacteristics);
                    return;
                }
            }
        }
    }

    public byte[] getSecret() {
        Log.i(TAG, "get secret " + secret);
        return secret;
    }

    public void setSecret(byte[] secret) {
        Log.i(TAG, "set secret " + secret);
        this.secret = secret;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    // Clears the cached GATT services through the hidden BluetoothGatt#refresh()
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // getMethod throws for a missing method, and the catch turns that into false; a true
            // result makes onConnectionStateChange wait 1000 ms before discovery.
            Method refreshMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if (refreshMethod != null) {
                return (Boolean) refreshMethod.invoke(gatt, new Object[0]);
            }
        } catch (Exception e) {
            EcoLog.e(TAG, "An exception occured while refreshing device", e);
        }
        return false;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * disconnect() clears this flag.
     */
    public boolean isFirmwareVerified() {
        return isFirmwareVerified;
    }

    public void setFirmwareVerified(boolean firmwareVerified) {
        isFirmwareVerified = firmwareVerified;
    }

    /**
     * MAC address appended for logs, as in startInitialize.
     */
    public String toString() {
        return super.toString() + ":" + this.getMacAddress();
    }

    /**
     * Daemon Timer that polls RSSI for one captured gatt. A new one is made per link and cancelled
     * on disconnect, failed attempts and timeout.
     */
    private static class BroadcastRssiTimer extends Timer {
        public static final String TAG = "BroadcastRssiTimer";
        private static final long INTERVAL = 2500; // milliseconds
        private final BluetoothGatt gatt;

        BroadcastRssiTimer(BluetoothGatt bluetoothGatt) {
            super("BroadcastRssiTimer", true);
            this.gatt = bluetoothGatt;
        }

        void start() {
            // First read at once, then every INTERVAL ms with a fixed delay between runs.
            schedule(new BroadcastRssiTask(gatt), 0, INTERVAL);
        }

        private static class BroadcastRssiTask extends TimerTask {
            private final BluetoothGatt gatt;

            BroadcastRssiTask(BluetoothGatt gatt) {
                this.gatt = gatt;
            }

            @Override
            public void run() {
                // Results arrive in gattCallback.onReadRemoteRssi; the boolean return is ignored,
                // so a refused request just skips that tick.
                gatt.readRemoteRssi();
            }
        }
    }
}
