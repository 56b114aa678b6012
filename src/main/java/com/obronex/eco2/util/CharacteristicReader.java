/*
 * Decodes values read from a thermostat's Bluetooth GATT characteristics into a BLEThermostat.
 * tryParseCharacteristic matches the UUID against resource-defined and standard device-information
 * UUIDs and passes the bytes to one parser. Custom characteristics are first decrypted with XXTEA
 * using whatever secret the thermostat holds at that moment, such as the one parseSetupSecret
 * stores. The setup secret, update token and the revision, manufacturer, model and serial strings
 * are used as received. Each parser checks the length it needs, calls setters on the thermostat
 * and reports success, and any exception is logged and reported as false.
 */
package com.obronex.eco2.util;

import android.bluetooth.BluetoothGattCharacteristic;

import com.obronex.eco2.R;
import com.obronex.eco2.communication.ble.BLEService;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.eco2.model.thermostat.properties.Orientation;
import com.obronex.eco2.model.thermostat.properties.WeekdayIndex;
import com.obronex.eco2.model.thermostat.properties.WeekdaySchedule;
import com.obnefen.xxtea.XxteaWrapper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

public class CharacteristicReader {

    private static final String TAG = "CharacteristicReader";

    /**
     * Returns false for a null characteristic, value or UUID, for an unrecognised UUID, for a
     * parser that rejects its bytes, and when anything inside throws.
     */
    public static boolean tryParseCharacteristic(BluetoothGattCharacteristic characteristic, BLEThermostat thermostat) {
        if(characteristic == null || characteristic.getValue() == null || characteristic.getUuid() == null){
            return false;
        }

        boolean result = false;

        try {
            UUID uuid = characteristic.getUuid();

            // UUIDs are rebuilt from string resources on every comparison, and the chain is tried
            // in order, so the first match wins.
            if (uuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_thermostat_code))) {
                result = parseThermostatCode(decryptCharacteristic(characteristic, thermostat), thermostat);
            } else if (uuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_settings))) {
                result = parseSettings(decryptCharacteristic(characteristic, thermostat), thermostat);
            } else if (uuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_manual_temperature))) {
                result = parseManualTemperature(decryptCharacteristic(characteristic, thermostat), thermostat);
            } else if (uuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_device_name))) {
                result = parseDeviceName(decryptCharacteristic(characteristic, thermostat), thermostat);
            } else if (uuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_bootloader))) {
                result = parseBootloader(decryptCharacteristic(characteristic, thermostat), thermostat);
            } else if (uuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_epoc_time))) {
                result = parseEpochTime(decryptCharacteristic(characteristic, thermostat), thermostat);
            } else if (uuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_error_code))) {
                result = parseErrorCode(decryptCharacteristic(characteristic, thermostat), thermostat);
            } else if (uuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_setup_secret))) {
                // Passed as received; these bytes become the key that decryptCharacteristic uses
                // for the other characteristics.
                result = parseSetupSecret(characteristic.getValue(), thermostat);
            } else if (uuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_schedule1))) {
                result = parseSchedule(decryptCharacteristic(characteristic, thermostat), thermostat, 0);
            } else if (uuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_schedule2))) {
                result = parseSchedule(decryptCharacteristic(characteristic, thermostat), thermostat, 1);
            } else if (uuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_schedule3))) {
                result = parseSchedule(decryptCharacteristic(characteristic, thermostat), thermostat, 2);
            } else if (uuid.equals(UuidHelper.SOFTWARE_REVISION_CHARACTERISTIC)) {
                result = parseSoftwareRevision(characteristic.getValue(), thermostat);
            } else if (uuid.equals(UuidHelper.FIRMWARE_REVISION_CHARACTERISTIC)) {
                result = parseFirmwareRevision(characteristic.getValue(), thermostat);
            } else if (uuid.equals(UuidHelper.HARDWARE_REVISION_CHARACTERISTIC)) {
                result = parseHardwareRevision(characteristic.getValue(), thermostat);
            } else if (uuid.equals(UuidHelper.MANUFACTURER_CHARACTERISTIC)) {
                result = parseManufacturer(characteristic.getValue(), thermostat);
            } else if (uuid.equals(UuidHelper.MODEL_NUMBER_CHARACTERISTIC)) {
                result = parseModelNumber(characteristic.getValue(), thermostat);
            } else if (uuid.equals(UuidHelper.SERIAL_NUMBER_CHARACTERISTIC)) {
                result = parseSerialNumber(characteristic.getValue(), thermostat);
            } else if (uuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_update_token))) {
                // Stored as raw bytes, with no decryption or length check.
                thermostat.setUpdateToken(characteristic.getValue());
                result = true;
            }
        }
        catch(Exception e){
            EcoLog.e(TAG, "tryParseCharacteristic: failed to parse characteristic!", e);
            result = false;
        }

        return result;
    }

    private static boolean parseThermostatCode(byte[] buffer, BLEThermostat device) {

        // The pin flag is byte 4, so at least five bytes are needed; the first four are not read
        // here.
        if(buffer.length < 5) {
            return false;
        }

        // Compared as a signed byte, so only raw values 1 to 127 count as set.
        device.setPinSet(buffer[4] > 0);
        return true;
    }

    private static byte[] decryptCharacteristic(BluetoothGattCharacteristic characteristic, BLEThermostat device) {
        byte[] characteristicValue = characteristic.getValue();

        byte[] secret = device.getSecret();
        // Returns whatever XxteaWrapper.decrypt gives for the device's current secret; the parsers
        // then check its length.
        return XxteaWrapper.decrypt(characteristicValue, secret);
    }

    private static boolean parseSettings(byte[] buffer, BLEThermostat device) {

        // Needs 14 bytes: one flag byte, five single-byte values, and two four-byte timestamps at
        // offsets 6 and 10.
        if(buffer.length < 14) {
            return false;
        }

        // Mirroring the flag byte means bit 0 here is the top bit of the raw byte, so the flags
        // are read most significant first; for example, raw 0x80 sets only child lock.
        byte settingsBits = BitHelper.reverseBits(buffer[0]);

        // set settings
        device.setChildLock(BitHelper.isBitSet(settingsBits, 0));
        device.setMounted(BitHelper.isBitSet(settingsBits, 1));
        device.setCalibrated(BitHelper.isBitSet(settingsBits, 2));
        device.setReactionTime(BitHelper.isBitSet(settingsBits, 3));
        device.setDisplayOrientation(Orientation.fromBool(BitHelper.isBitSet(settingsBits, 4)));
        device.setThermostatOrientation(Orientation.fromBool(BitHelper.isBitSet(settingsBits, 5)));
        device.setDaylightSaving(BitHelper.isBitSet(settingsBits, 6));
        device.setForecast(BitHelper.isBitSet(settingsBits, 7));

        // set temperatures
        device.setMin(((float)buffer[1] / 2.0f));
        device.setMax(((float)buffer[2] / 2.0f));
        device.setFrost(((float)buffer[3] / 2.0f));

        // Byte 4 feeds both the current mode and the return mode, each decoded by its own Mode
        // method.
        device.setMode(Mode.fromInt(buffer[4]));
        device.setReturnMode(Mode.fromReturnInt(buffer[4]));

        device.setVacationTemperature(((float)buffer[5] / 2.0f));

        // Both vacation bounds are big-endian seconds since the Unix epoch. The long cast before
        // multiplying by 1000 keeps the millisecond value from overflowing int.
        int vacStartSeconds = ByteBuffer.wrap(buffer, 6, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        int vacEndSeconds= ByteBuffer.wrap(buffer, 10, 4).order(ByteOrder.BIG_ENDIAN).getInt();

        Date vacStart = new Date();
        vacStart.setTime((long)vacStartSeconds * 1000);

        Date vacEnd = new Date();
        vacEnd.setTime((long)vacEndSeconds * 1000);

        Date now = new Date();

        // Only an end strictly before the current clock clears both dates; a vacation that has
        // already begun but not yet ended keeps its start.
        if(vacEnd.compareTo(now) < 0){
            // handle it as no scheduled vacation
            vacStart = null;
            vacEnd = null;
        }

        device.setVacation(vacStart, vacEnd);

        return true;
    }

    /**
     * Schedule 0 holds the home and away temperatures followed by three six-byte day periods (2 +
     * 18 = 20 bytes), mapped to weekday indices 1 to 3. Schedules 1 and 2 each hold two six-byte
     * periods (12 bytes), mapped to indices 4-5 and 6-7. Any other number passes the 12-byte
     * check, sets nothing and returns true.
     */
    private static boolean parseSchedule(byte[] buffer, BLEThermostat device, int scheduleNo) {
        int expectedLength = 0;

        if(scheduleNo == 0) {
            expectedLength = 20;
        } else {
            expectedLength = 12;
        }

        if(buffer.length < expectedLength) {
            return false;
        }

        if(scheduleNo == 0) {
            int i = 0;

            device.setAtHomeTemperature((float)buffer[i++] / 2.0f);
            device.setAwayTemperature((float)buffer[i++] / 2.0f);

            for(int j = 0; j < 3; ++j) {
                int index = 1 + j;
                WeekdayIndex wi = WeekdayIndex.fromInt(index);
                // i is 2 here, so the periods start at offsets 2, 8 and 14.
                int offset = i + j * 6;
                WeekdaySchedule ws = parsePeriod(Arrays.copyOfRange(buffer, offset, offset + 6));
                device.setDaySchedule(wi, ws);
            }

        } else if(scheduleNo == 1 || scheduleNo == 2) {
            int start = 4;

            if(scheduleNo == 2){
                start = 6;
            }

            for(int j = 0; j < 2; ++j) {
                int index = start + j;
                WeekdayIndex wi = WeekdayIndex.fromInt(index);
                // These characteristics have no temperature prefix, so the periods sit at offsets
                // 0 and 6.
                int offset = j * 6;
                WeekdaySchedule ws = parsePeriod(Arrays.copyOfRange(buffer, offset, offset + 6));
                device.setDaySchedule(wi, ws);
            }
        }

        return true;
    }

    private static boolean parseManualTemperature(byte[] buffer, BLEThermostat device) {

        if(buffer.length < 2) {
            return false;
        }

        // Byte 0 is the set point and byte 1 is the room temperature, both halved as in
        // parseSettings.
        device.setSetPointTemperature((float)buffer[0] / 2.0f);
        device.setRoomTemperature((float)buffer[1] / 2.0f);

        return true;
    }

    private static boolean parseDeviceName(byte[] buffer, BLEThermostat device) {

        try {
            // trim removes leading and trailing characters up to U+0020, which includes NUL
            // padding; an empty buffer yields an empty name.
            String name = new String(buffer, "UTF-8");
            name = name.trim();
            device.setName(name);
        } catch (UnsupportedEncodingException e) {
            EcoLog.e(TAG, "parseDeviceName: failed!", e);
            return false;
        }

        return true;
    }

    private static boolean parseEpochTime(byte[] buffer, BLEThermostat device) {

        if(buffer.length < 4) {
            return false;
        }

        // ByteBuffer defaults to big-endian, so the first four bytes are read as in parseSettings;
        // for example, 00 00 00 3C is 60 seconds after the epoch.
        int epochTime = ByteBuffer.wrap(buffer, 0, 4).getInt();
        Date currentTime = new Date();
        currentTime.setTime((long)epochTime * 1000 );

        device.setCurrentTime(currentTime);
        return true;
    }

    private static boolean parseSetupSecret(byte[] buffer, BLEThermostat device) {

        try {
            device.setSecret(buffer);
            // The secret is set on the thermostat first and then stored under the device's
            // Bluetooth address. A failure while storing is logged and reported as false, but the
            // secret stays set on the thermostat.
            BLEService.getInstance().storeSecret(device.getDevice().getAddress(), buffer);
        } catch (Exception e) {
            EcoLog.e(TAG, "parseSetupSecret: failed!", e);
            return false;
        }

        return true;
    }

    private static boolean parseErrorCode(byte[] buffer, BLEThermostat device) {

        // Exactly eight bytes are required, yet only the first two are read, as a big-endian short
        // of error flags.
        if(buffer.length != 8) {
            return false;
        }

        device.setErrorFlags(ByteBuffer.wrap(buffer).getShort());
        return true;
    }

    private static boolean parseFirmwareRevision(byte[] buffer, BLEThermostat device) {
        try {
            String firmware = new String(buffer, "UTF-8");
            firmware = firmware.trim();

            String array[] = firmware.split("\\.");

            // Only a string that splits into exactly two dot-separated pieces, with a
            // one-character second piece, is changed, so "1.10" and "1.2.3" pass through trimmed.
            if(array.length == 2 && array[1].length() == 1 ){
                // Pad a single-digit minor version, e.g. "1.2" becomes "1.02"
                firmware = array[0] + ".0"+ array[1];
            }
            
            device.setFirmwareRevision(firmware);
        } catch (UnsupportedEncodingException e) {
            EcoLog.e(TAG, "parseFirmwareRevision: failed!", e);
            return false;
        }

        return true;
    }

    /**
     * This and the hardware, manufacturer, model and serial parsers below decode UTF-8 and trim
     * without a length check, so an empty value is stored as an empty string.
     */
    private static boolean parseSoftwareRevision(byte[] buffer, BLEThermostat device) {
        try {
            String software = new String(buffer, "UTF-8");
            software = software.trim();
            device.setSoftwareRevision(software);
        } catch (UnsupportedEncodingException e) {
            EcoLog.e(TAG, "parseSoftwareRevision: failed!", e);
            return false;
        }

        return true;
    }

    private static boolean parseHardwareRevision(byte[] buffer, BLEThermostat device) {
        try {
            String hardware = new String(buffer, "UTF-8");
            hardware = hardware.trim();
            device.setHardwareRevision(hardware);
        } catch (UnsupportedEncodingException e) {
            EcoLog.e(TAG, "parseHqardwareRevision: failed!", e);
            return false;
        }

        return true;
    }

    private static boolean parseManufacturer(byte[] buffer, BLEThermostat device) {
        try {
            String manufacturer = new String(buffer, "UTF-8");
            manufacturer = manufacturer.trim();
            device.setManufacturer(manufacturer);
        } catch (UnsupportedEncodingException e) {
            EcoLog.e(TAG, "parseManufacturer: failed!", e);
            return false;
        }

        return true;
    }

    private static boolean parseModelNumber(byte[] buffer, BLEThermostat device) {
        try {
            String modelNumber = new String(buffer, "UTF-8");
            modelNumber = modelNumber.trim();
            device.setModelNumber(modelNumber);
        } catch (UnsupportedEncodingException e) {
            EcoLog.e(TAG, "parseModelNumber: failed!", e);
            return false;
        }

        return true;
    }

    private static boolean parseSerialNumber(byte[] buffer, BLEThermostat device) {
        try {
            String serialNumber = new String(buffer, "UTF-8");
            serialNumber = serialNumber.trim();
            device.setSerialNumber(serialNumber);
        } catch (UnsupportedEncodingException e) {
            EcoLog.e(TAG, "parseSerialNumber: failed!", e);
            return false;
        }

        return true;
    }


    private static boolean parseBootloader(byte[] buffer, BLEThermostat device) {

        return true;
    }

    /**
     * Each of the three periods takes two bytes as the two arguments of its setter, each
     * multiplied by 30; for example, bytes 12 and 44 give 360 and 1320.
     */
    private static WeekdaySchedule parsePeriod(byte[] buffer) {
        if(buffer.length != 6) {
            return null;
        }

        WeekdaySchedule ws = new WeekdaySchedule();
        int i = 0;

        ws.setFirstPeriod((int)buffer[i++] * 30, (int)buffer[i++] * 30);
        ws.setSecondPeriod((int)buffer[i++] * 30, (int)buffer[i++] * 30);
        ws.setThirdPeriod((int)buffer[i++] * 30, (int)buffer[i++] * 30);

        return ws;
    }
}
