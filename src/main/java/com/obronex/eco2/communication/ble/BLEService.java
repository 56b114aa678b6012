/*
 * Discovers Bluetooth LE thermostats and keeps their names and 16-byte secrets in two private
 * SharedPreferences files keyed by MAC address, all through one shared instance. startScan posts
 * the scanner start to the main looper. Each scan result then passes from mScanCallback into
 * onLeScan, which parses the advertised name and builds a BLEThermostat. That thermostat is
 * recorded in deviceList or brokenDevices, and ScanUpdate subscribers are notified. startScan
 * returns without scanning while Bluetooth or the network location provider is off, so
 * checkAndResolveSettings is meant to return true first. The scanning flag, the result lists and
 * the subscriber set are shared between callers and scan callbacks.
 */
package com.obronex.eco2.communication.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.base.Eco2Activity;
import com.obronex.eco2.base.Eco2Application;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.model.thermostat.Thermostat;
import com.obronex.eco2.model.thermostat.VirtualThermostat;
import com.obronex.eco2.util.EcoLog;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class BLEService implements BluetoothAdapter.LeScanCallback, LocationListener {

    public static final String TAG = "BLEservice";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static BLEService instance;
    /**
     * Broadcast action sent when a bootloader-mode device has the MAC of the last connected
     * thermostat; the "Address" extra holds that MAC.
     */
    public static final String BOOT_DEVICE_FOUND = "BootDeviceFound";
    public static final String RECOVERABLE_DEVICE_FOUND = "BrokenDeviceFound";
    /**
     * Request code for the location settings dialog started in tryEnableLocation.
     */
    private static final int REQUEST_CHECK_SETTINGS = 42;

    /**
     * Request codes passed to startActivityForResult and requestPermissions, so that callers can
     * match the results they receive.
     */
    public static final int REQUEST_ENABLE_BT = 84;
    public static final int REQUEST_PERMIT_LOC = 232;

    public final static int REQUEST_BLUETOOTH_SCAN = 747;
    public final static int REQUEST_BLUETOOTH_CONNECT = 748;

    private final static String deviceNamesKey = "device_names" + "_key";
    private final static String deviceSecretsKey = "device_secrets" + "_key";

    /**
     * MAC addresses already logged during the current scan, so each device's name and UUIDs are
     * logged once; startScan clears it.
     */
    private Set<String> reportedScanResults = new HashSet<>();

    private BLEService() {}

    public static BLEService getInstance() {
        if (instance == null) instance = new BLEService();
        return instance;
    }

    /**
     * Becomes true only when the posted runnable in startScan has actually started the scanner,
     * and false in stopScan.
     */
    private boolean scanning = false;

    /**
     * Receives results from the LE scanner started in startScan and hands each one to onLeScan.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Results that arrive after stopScan are dropped here.
            if (scanning) {
                if (!reportedScanResults.contains(result.getDevice().getAddress())) {
                    reportedScanResults.add(result.getDevice().getAddress());
                    byte[] buffer = result.getScanRecord().getBytes();
                    String name = parseName(buffer);
                    List<ParcelUuid> uids = result.getScanRecord().getServiceUuids();
                    if (uids != null)
                        for (ParcelUuid uid: uids) {
                            EcoLog.d(TAG, "Service UUIDS: " + uid.getUuid().toString());
                        }
                    EcoLog.d(TAG, "onScanResult() called with: callbackType = [" + callbackType + "], result = [" + result.getDevice().getAddress() + "], name = [" + name + "]");
                }
                // Forwarded for every advertisement, not just the first, so onLeScan can notice
                // setup mode changes on devices already listed.
                onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }

        // Batched results are only logged and never reach onLeScan.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                EcoLog.d(TAG, sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Failures are only logged; the scanning flag keeps its value.
            if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                EcoLog.d(TAG, "Error Code: " + "SCAN_FAILED_ALREADY_STARTED");
            } else {
                EcoLog.d(TAG, "Error Code: " + errorCode);
            }
        }
    };

    /**
     * Walks advertising data as length-type-payload structures, where the length byte counts the
     * type byte plus the payload. Returns the first shortened (8) or complete (9) local name in
     * the platform charset, or null if there is none. Example: bytes 5, 9, 'E', 'c', 'o', '2' give
     * dataLen 5 and type 9, so 4 bytes are copied, giving "Eco2".
     */
    private static String parseName(@NonNull byte[] scanRecord) {
        int offset = 0;
        // Each iteration needs at least a length byte and a type byte.
        while(offset < scanRecord.length - 2) {
            int dataLen = scanRecord[offset++] & 0xff;
            // A zero length marks the padding after the last structure.
            if (dataLen == 0) {
                break;
            }

            int type = scanRecord[offset++] & 0xff;
            // The payload runs from offset for dataLen-1 bytes, so a declared length reaching past
            // the buffer stops parsing.
            if (offset + dataLen - 1 > scanRecord.length) {
                break;
            }
            if ((type == 8)||(type == 9)) {
                byte[] buf = new byte[dataLen-1];
                for(int i=0;i<dataLen-1;++i) {
                    buf[i] = scanRecord[offset++];
                }
                return new String(buf);
            }
            else
                offset += dataLen - 1; // skip this type of information
        }
        return null;
    }

    /**
     * The application context, so the singleton holds no activity.
     */
    private final Context context = Eco2Application.getAppContext();

    /**
     * Null when the device has no Bluetooth adapter; getBluetoothEnabled and stopScan check for
     * this.
     */
    private final BluetoothAdapter adapter;

    private final List<BLEThermostat> deviceList = new ArrayList<>();
    public final Set<ScanUpdate> subscribers = new HashSet<>();

    private final SharedPreferences deviceNamesPref;
    private final SharedPreferences deviceSecretsPref;
    /**
     * MACs of bootloader-mode devices seen since clearResult, so each one is reported to
     * subscribers at most once.
     */
    private final List<String> brokenDevices = new ArrayList<>();

    public List<String> getBrokenDevices() { return brokenDevices; }

    {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        deviceNamesPref = context.getSharedPreferences(deviceNamesKey, Context.MODE_PRIVATE);
        deviceSecretsPref = context.getSharedPreferences(deviceSecretsKey, Context.MODE_PRIVATE);
    }

    /**
     * Returns the live list, so clearResult and onLeScan change what callers hold.
     */
    public List<BLEThermostat> getDeviceList() {
        return deviceList;
    }

    public BLEThermostat getDeviceByAddress(String address) {
        for (BLEThermostat t : deviceList) {
            if (Objects.equals(address, t.getMacAddress())) return t;
        }
        return null;
    }

    /**
     * Map from MAC to name; the cast relies on this preference file only ever receiving strings
     * from addToKnownDevices.
     */
    public Map<String, String> getKnownDevices() {
        return (Map<String, String>) deviceNamesPref.getAll();
    }

    /**
     * Stores the name and then the secret; storeSecret logs and skips a null secret.
     */
    public void addToKnownDevices(BLEThermostat thermostat) {
        Log.i(TAG, "addToKnownDevices " + Eco2Model.getThermostat());

        String macAddress = thermostat.getMacAddress();
        addToKnownDevices(macAddress, thermostat.getName());

        byte[] secret = thermostat.getSecret();
        storeSecret(macAddress, secret);
    }

    /**
     * Encodes the secret as space-separated signed decimals, e.g. bytes {-1, 2, ...} become "-1 2
     * ...". A null secret is skipped and any length other than 16 throws.
     */
    public void storeSecret(String macAddress, byte[] secret) {
        if (secret == null) {
            EcoLog.e(TAG, "storeSecret: secret == null!");
            return;
        }

        if (secret.length != 16) throw new IllegalArgumentException("secret must be exactly 16 bytes");
        StringBuilder secretString = new StringBuilder(Byte.toString(secret[0]));
        for (int i = 1; i < secret.length; ++i) {
            secretString.append(" ").append(Byte.toString(secret[i]));
        }

        deviceSecretsPref
                .edit()
                .putString(macAddress, secretString.toString())
                .apply();
    }

    public void forgetSecret(String macAddress) {
        deviceSecretsPref
                .edit()
                .remove(macAddress)
                .apply();
    }

    /**
     * Reverses storeSecret by splitting on spaces and parsing each signed byte. Returns null if
     * nothing is stored or the count is not 16; a malformed chunk makes Byte.parseByte throw
     * NumberFormatException.
     */
    public byte[] getSecret(String macAddress) {
        String secretString = deviceSecretsPref.getString(macAddress, null);
        if (secretString == null) return null;

        final String[] chunks = secretString.split(" ");
        if (chunks.length != 16) {
            EcoLog.e(TAG, "getSecret: stored secret does not contain 16 elements; got " + chunks.length);
            return null;
        }

        byte[] secret = new byte[16];
        for (int i = 0; i < chunks.length; ++i) {
            secret[i] = Byte.parseByte(chunks[i]);
        }
        return secret;
    }

    /**
     * A null MAC is ignored.
     */
    public void addToKnownDevices(String macAddress, String name) {
        if (macAddress == null) return;
        deviceNamesPref.edit()
                .putString(macAddress, name)
                .apply();
    }

    /**
     * Before the rename, the cached name is set to the device's current scanned name, or null if
     * it is not in deviceList.
     */
    public void changeKnownDevice(String macAddress, String name) {
        Eco2Model.setCachedThermostatName(null);

        BLEThermostat thermostat = getDeviceByAddress(macAddress);
        if (thermostat != null) Eco2Model.setCachedThermostatName(thermostat.getName());

        renameKnownDevice(macAddress, name);
    }

    /**
     * Two separate edits, applied in order, so the new name is what remains.
     */
    public void renameKnownDevice(String macAddress, String name) {
        removeKnownDevice(macAddress);
        addToKnownDevices(macAddress, name);
    }

    /**
     * Removes only the name; the stored secret stays until forgetSecret.
     */
    public void removeKnownDevice(String macAddress) {
        Log.i(TAG, "addToKnownDevices " + Eco2Model.getThermostat());
        deviceNamesPref.edit().remove(macAddress).apply();
    }

    /**
     * Known means present in the names preferences; non-BLE and null thermostats never are.
     */
    public boolean isThermostatKnown(Thermostat thermostat) {
        if (thermostat == null) return false;
        if (!(thermostat instanceof BLEThermostat)) return false;
        String macAddress = ((BLEThermostat) thermostat).getMacAddress();
        return getKnownDevices().containsKey(macAddress);
    }

    public void addSubscriber(ScanUpdate subscriber) {
        if (subscribers.contains(subscriber)) return;
        subscribers.add(subscriber);
    }

    public void removeSubscriber(ScanUpdate subscriber) {
        if (!subscribers.contains(subscriber)) return;
        subscribers.remove(subscriber);
    }

    /**
     * Called from onLeScan for each newly found device or setup mode change.
     */
    private void invokeAllSubscribers(BLEThermostat thermostat) {
        // Subscribers may modify the set as this iterates, so we must copy the set
        for (ScanUpdate subscriber : new HashSet<>(subscribers)) {
            subscriber.onThermostatFound(thermostat);
        }
    }

    /**
     * Called from setScanState only on an actual change of the flag.
     */
    private void notifyScanStateChanged(boolean scanning) {
        for (ScanUpdate subscriber : subscribers) {
            subscriber.onScanStateChange(scanning);
        }
    }

    /**
     * Without a fragment, the Bluetooth enable result goes to the activity.
     */
    public boolean checkAndResolveSettings(@NonNull final Activity activity) {
        return checkAndResolveSettings(activity, null);
    }

    /**
     * Checks prerequisites in order: Android 12+ scan and connect permissions, Bluetooth on, fine
     * location permission, location provider on. Each call starts at most one prompt for the first
     * unmet one and returns false, so callers call again after the result. Returns true once all
     * pass, or at once for a virtual thermostat.
     */
    public boolean checkAndResolveSettings(@NonNull final Activity activity, Fragment fragment) {
        Thermostat currentThermostat = Eco2Model.getThermostat();
        //No checks needed when on virtual device
        if (currentThermostat != null && currentThermostat instanceof VirtualThermostat) return true;

        boolean permissionGranted = true;
        // Only the first missing permission is requested per call; connect is asked for after scan
        // is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(BLEService.this.context, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) 
            {
                ActivityCompat.requestPermissions(activity,  new String[]{android.Manifest.permission.BLUETOOTH_SCAN},
                        REQUEST_BLUETOOTH_SCAN);
                permissionGranted = false;
            } else if (ContextCompat.checkSelfPermission(BLEService.this.context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) 
            {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT},
                    REQUEST_BLUETOOTH_CONNECT);

                permissionGranted = false;
            }
        }

        if (permissionGranted) {
            if (!BLEService.getInstance().getBluetoothEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (fragment != null) fragment.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                else {
                    if (activity instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) activity;
                        // The MainActivity flag prevents a second enable dialog from being
                        // launched while one is pending.
                        if (!mainActivity.isEnableBluetoothInProgress()) {
                            mainActivity.setEnableBluetoothInProgress(true);
                            mainActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        }
                    } else activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
            } else if (!BLEService.getInstance().getLocationPermission()) {
                // An Eco2Activity explains the permission first instead of showing the system
                // prompt right away.
                if (activity instanceof Eco2Activity) {
                    ((Eco2Activity) activity).showLocationPermissionDescription();
                } else
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMIT_LOC);
            } else if (!getInstance().getLocationEnabled() && Eco2Application.getApiClient().isConnected()) {
                BLEService.getInstance().tryEnableLocation(activity);
            } else return true;
        }

        // Reached whenever a prompt was started or a permission is still missing.
        return false;
    }

    private boolean getBLEsupport() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private boolean getBluetoothEnabled() {
      // True only if an adapter exists, it is enabled, and the system reports LE support.
      return !(adapter == null || !adapter.isEnabled()) && getBLEsupport();
    }

    /**
     * Only the network provider is checked, so GPS alone does not count as enabled.
     */
    private boolean getLocationEnabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Checks location settings for a one-shot low-power request. If resolution is required, it
     * shows the system dialog, whose result reaches the activity with REQUEST_CHECK_SETTINGS.
     * Returns false without doing anything when the client is missing or disconnected, or fine
     * location is not granted.
     */
    private boolean tryEnableLocation(final Activity activity){
        final GoogleApiClient apiClient = Eco2Application.getApiClient();
        if (apiClient != null && apiClient.isConnected() && getLocationPermission()) {
            final LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            locationRequest.setNumUpdates(1);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                    .checkLocationSettings(apiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    Status status = locationSettingsResult.getStatus();

                    // Status codes other than RESOLUTION_REQUIRED are ignored.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                status.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                    }
                }
            });
            // Registered whatever the settings result; setNumUpdates(1) limits it to one update,
            // delivered to onLocationChanged.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            return true;
        } else return false;
    }

    private boolean getLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startScan() {
        // Results are cleared before the checks, so even a scan that aborts leaves empty lists.
        reportedScanResults.clear();

        Log.i(TAG, "Start scan");
        clearResult();

        // If we don't have Bluetooth, or Bluetooth isn't enabled, abort.
        if (!getBluetoothEnabled()) return;

        if (!getLocationEnabled()) return;

        // Shares the adapter lock with stopScan; getBluetoothEnabled has already ruled out a null
        // adapter.
        synchronized (adapter) {
            if (scanning) return;
            // The scanner is started on the main looper, and scanning becomes true only when that
            // runnable runs.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty filter list reports every device; onLeScan does the filtering by
                    // name.
                    List<ScanFilter> filters = new ArrayList<>();
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();
                    adapter.getBluetoothLeScanner().startScan(filters, settings, mScanCallback);
                    setScanState(true);
                }
            });
        }
    }

    /**
     * No-op unless a scan is running; it stops the same callback that startScan registered.
     */
    public void stopScan() {
        if (adapter == null) return;
        synchronized (adapter) {
            if (!scanning) return;

            adapter.getBluetoothLeScanner().stopScan(mScanCallback);
            setScanState(false);
        }
    }

    /**
     * Notifies subscribers only on a real transition.
     */
    private void setScanState(boolean state) {
        if (scanning == state) return;
        scanning = state;
        notifyScanStateChanged(scanning);
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * reportedScanResults is left alone here; startScan clears it.
     */
    public void clearResult() {
        deviceList.clear();
        brokenDevices.clear();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onLeScan(@NonNull BluetoothDevice device, int rssi, byte[] scanRecord) {
        BLEThermostat t = null;

        // Devices without a name are skipped
        String deviceName = parseName(scanRecord);

        if (deviceName == null) return;
        t = BLEThermostat.fromBleDevice(device, deviceName);

        if (t == null) return;

        final String deviceAddress = device.getAddress();

        if (t.isBootloader()) {
            // Bootloader devices get a generic localized name in place of the advertised one.
            t.setName(context.getResources().getString(R.string.firmware_recover_unknown_thermostat));

            Thermostat lastThermostat = Eco2Model.getLastConnectedThermostat();
            if ((lastThermostat instanceof BLEThermostat) && deviceAddress.equals(((BLEThermostat) lastThermostat).getMacAddress())) {
                // Sent on every sighting of that device, before the duplicate check below.
                context.sendBroadcast(new Intent(BOOT_DEVICE_FOUND).putExtra("Address", deviceAddress));
            }
            if (brokenDevices.contains(deviceAddress)) return;

            brokenDevices.add(deviceAddress);
            invokeAllSubscribers(t);
            return;
        }

        // add to list
        BLEThermostat found = null;
        // Linear search by MAC over the devices found in this scan.
        for (BLEThermostat td : deviceList) {
            if (td == null) continue;
            BluetoothDevice bd = td.getDevice();
            if (bd == null) continue;
            if (bd.getAddress().equals(deviceAddress)) {
                found = td;
                break;
            }
        }
        if (found == null) {
            EcoLog.v(TAG, "Found ECO2 device: " + t.getDevice().getAddress() + " - " + t.getName());
            deviceList.add(t);
        } else {
            // inform subscribers only if setupMode changed
            if (t.isSetupMode() == found.isSetupMode()) return;
            EcoLog.v(TAG, "changed setupMode to " + t.isSetupMode() + " on " + t.getName());
            found.setSetupMode(t.isSetupMode());
        }

        // Subscribers get the freshly built instance t even when a listed device changed, while
        // deviceList keeps the original object.
        invokeAllSubscribers(t);
    }

    /**
     * Builds a BluetoothDevice from an address without scanning; null when there is no adapter,
     * and getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    public BluetoothDevice getScanResultFiltered(String bluetoothAddress){
        BluetoothDevice device = null;
        if (adapter != null) device = adapter.getRemoteDevice(bluetoothAddress);
        return device;
    }

    @Override
    public void onLocationChanged(Location location) {
        EcoLog.d(TAG, "onLocationChanged() called with: location = [" + location + "]");
    }
}
