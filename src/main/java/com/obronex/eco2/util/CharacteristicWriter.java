/*
 * Turns a thermostat model into the encrypted byte value for a Bluetooth GATT characteristic.
 * tryComposeCharacteristic matches the characteristic's UUID against UUIDs read from string
 * resources and hands off to one compose method per characteristic. Each compose method builds a
 * fixed byte layout, passes it through encrypt, and stores the result with setValue. encrypt
 * zero-pads every payload to a multiple of four bytes, and at least eight, before XxteaWrapper
 * encrypts it with the thermostat's secret. Temperatures are packed as half-degree steps, times as
 * big-endian 32-bit seconds, and schedule periods as values divided by 30.
 */
package com.obronex.eco2.util;

import android.bluetooth.BluetoothGattCharacteristic;

import com.obronex.eco2.R;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.eco2.model.thermostat.properties.Orientation;
import com.obronex.eco2.model.thermostat.properties.WeekdayIndex;
import com.obronex.eco2.model.thermostat.properties.WeekdaySchedule;
import com.obnefen.xxtea.XxteaWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.UUID;

public class CharacteristicWriter {

    private static final String TAG = "CharacteristicWriter";

    /**
     * Returns false for a null characteristic, a null UUID, or a UUID that matches none of the
     * resource UUIDs. Otherwise it returns the compose method's result, which is false only when a
     * device name or epoch-time payload cannot be built. The UUIDs are compared in order and the
     * first match wins.
     */
    public static boolean tryComposeCharacteristic(BluetoothGattCharacteristic characteristic, BLEThermostat bleThermostat) {
        if (characteristic == null || characteristic.getUuid() == null) {
            return false;
        }

        UUID charUuid = characteristic.getUuid();

        if(charUuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_thermostat_code))) {
            return composeThermostatCode(characteristic, bleThermostat);
        } else if (charUuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_settings))) {
            return composeSettings(characteristic, bleThermostat);
        } else if (charUuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_schedule1))) {
            return composeSchedule(characteristic, bleThermostat, 0);
        } else if (charUuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_schedule2))) {
            return composeSchedule(characteristic, bleThermostat, 1);
        } else if (charUuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_schedule3))) {
            return composeSchedule(characteristic, bleThermostat, 2);
        } else if (charUuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_manual_temperature))) {
            return composeManualTemperature(characteristic, bleThermostat);
        } else if (charUuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_device_name))) {
            return composeDeviceName(characteristic, bleThermostat);
        } else if (charUuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_bootloader))) {
            return composeBootloader(characteristic, bleThermostat);
        } else if (charUuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_epoc_time))) {
            return composeEpochTime(characteristic, bleThermostat);
        } else if (charUuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_error_code))) {
            return composeErrorCode(characteristic, bleThermostat);
        } else if (charUuid.equals(UuidHelper.uuidFromStringResource(R.string.uuid_language))) {
            return composeLanguage(characteristic, bleThermostat);
        }

        return false;
    }


    private static boolean composeThermostatCode(BluetoothGattCharacteristic characteristic, BLEThermostat bleThermostat) {
        // The PIN from convertPin fills bytes 0-3 as a big-endian int, and byte 4 holds the enable
        // flag. encrypt pads these five bytes to eight.
        byte[] codeValue = new byte[5];

        // The first 4 bytes are the PIN. The 5th byte is to enable/disable the PIN (1 = enable and 0 = disable).
        System.arraycopy(convertPin(bleThermostat.getPin()), 0, codeValue, 0, 4);

        codeValue[4] = (byte) (bleThermostat.isPinSet() ? 1 : 0);

        byte[] buffer = encrypt(codeValue, bleThermostat);
        characteristic.setValue(buffer);
        return true;
    }

    private static boolean composeSettings(BluetoothGattCharacteristic characteristic, BLEThermostat bleThermostat) {
        // The layout is flags, min, max, frost, mode and vacation temperature, then the vacation
        // start and end as big-endian epoch seconds in bytes 6-13. encrypt pads the 14 bytes to
        // 16.
        byte[] settingsValue = new byte[14];

        // byte 0 flags
        int n = 0;
        // Each flag is set at its bit index, and only afterwards is the whole byte passed through
        // BitHelper.reverseBits. Moving or adding a bit therefore changes what the thermostat
        // reads.
        settingsValue[n] = BitHelper.setBitEnabled(settingsValue[n], 0, bleThermostat.isChildLock());
        settingsValue[n] = BitHelper.setBitEnabled(settingsValue[n], 1, bleThermostat.isMounted());
        settingsValue[n] = BitHelper.setBitEnabled(settingsValue[n], 2, bleThermostat.isCalibrated());
        settingsValue[n] = BitHelper.setBitEnabled(settingsValue[n], 3, bleThermostat.isReactionTime());
        // Orientation bits are set only for VERTICAL. A null orientation throws
        // NullPointerException here.
        settingsValue[n] = BitHelper.setBitEnabled(settingsValue[n], 4, bleThermostat.getDisplayOrientation().equals(Orientation.VERTICAL));
        settingsValue[n] = BitHelper.setBitEnabled(settingsValue[n], 5, bleThermostat.getThermostatOrientation().equals(Orientation.VERTICAL));
        settingsValue[n] = BitHelper.setBitEnabled(settingsValue[n], 6, bleThermostat.isDaylightSaving());
        settingsValue[n] = BitHelper.setBitEnabled(settingsValue[n], 7, bleThermostat.isForecast());
        settingsValue[n] = BitHelper.reverseBits(settingsValue[n]);
        ++n;

        // byte 1 min temperature
        settingsValue[n] = convertTemperature(bleThermostat.getMin());
        ++n;

        // byte 2 max temperature
        settingsValue[n] = convertTemperature(bleThermostat.getMax());
        ++n;

        // byte 3 frost temperature
        settingsValue[n] = convertTemperature(bleThermostat.getFrost());
        ++n;

        // byte 4 mode
        if (Mode.VACATION.equals(bleThermostat.getMode())) {
            // Vacation and pause each have two codes, chosen by the return mode. Vacation
            // returning to SCHEDULE gives 3 and any other return mode gives 2; pause gives 5 or 4
            // the same way. Every other mode sends its own intValue.
            settingsValue[n] = (byte) (Mode.SCHEDULE.equals(bleThermostat.getReturnMode()) ? 3 : 2);
        } else if (Mode.PAUSE.equals(bleThermostat.getMode())) {
            settingsValue[n] = (byte) (Mode.SCHEDULE.equals(bleThermostat.getReturnMode()) ? 5 : 4);
        } else {
            settingsValue[n] = (byte) bleThermostat.getMode().intValue;
        }
        ++n;

        // byte 5 vacation temperature
        settingsValue[n] = convertTemperature(bleThermostat.getVacationTemperature());
        ++n;

        // byte 6-9 vacation start time
        // byte 10-13 vacation end time
        int vacationStartTime = 0;
        // Both stay 0 unless start and end are set. Date milliseconds are divided by 1000 and
        // truncated to int, e.g. 1,700,000,000,000 ms becomes 1,700,000,000 s.
        int vacationEndTime = 0;

        if (bleThermostat.getVacationStart() != null && bleThermostat.getVacationEnd() != null) {
            vacationStartTime = (int) (bleThermostat.getVacationStart().getTime() / 1000);
            vacationEndTime = (int) (bleThermostat.getVacationEnd().getTime() / 1000);
        }

        // Bytes 6-13 are written only when both times are positive; otherwise they stay zero.
        if (vacationStartTime > 0 && vacationEndTime > 0) {
            System.arraycopy(ByteBuffer.allocate(4).putInt(vacationStartTime).array(), 0, settingsValue, 6, 4);
            System.arraycopy(ByteBuffer.allocate(4).putInt(vacationEndTime).array(), 0, settingsValue, 10, 4);
        }

        byte[] buffer = encrypt(settingsValue, bleThermostat);
        characteristic.setValue(buffer);
        return true;
    }

    /**
     * Rounds the length up to a multiple of four with a floor of eight, copies the value into a
     * zero-filled array of that length, then encrypts it. For example, 0 or 2 bytes become 8, 5
     * becomes 8, 14 and 15 become 16, and 20 stays 20. Payload bytes are never cut.
     */
    private static byte[] encrypt(byte[] value, BLEThermostat bleThermostat) {
        // pad to a multiple of four bytes, at least eight:
        int padding = 0;
        if (value.length % 4 != 0) {
            padding = 4 - (value.length % 4);
        }
        int length = value.length + padding;
        if (length < 8) {
            length = 8;
        }
        byte[] array = new byte[length];
        System.arraycopy(value, 0, array, 0, value.length);

        // encrypt:
        return XxteaWrapper.encrypt(array, bleThermostat.getSecret());
    }

    /**
     * Splits the weekly schedule over three characteristics by index. Index 0 carries the at-home
     * and away temperatures plus days 1-3, giving 2 + 3×6 = 20 bytes. Indexes 1 and 2 carry days
     * 4-5 and 6-7 in 12 bytes each. Any other index writes nothing and returns false.
     */
    private static boolean composeSchedule(BluetoothGattCharacteristic characteristic, BLEThermostat bleThermostat, int scheduleIndex) {
        switch (scheduleIndex) {
            case 0: {
                byte[] scheduleValue = new byte[20];
                int n = 0;
                scheduleValue[n++] = convertTemperature(bleThermostat.getAtHomeTemperature());   // byte 0 at-home temp
                scheduleValue[n++] = convertTemperature(bleThermostat.getAwayTemperature());     // byte 1 away temp
                // n starts at 2, after the two temperatures, and advances by 6 per day, so the
                // days land at offsets 2, 8 and 14.
                for (int day = 0; day < 3; n += 6, ++day) {
                    byte[] periodValue = composePeriod(bleThermostat.getDaySchedule(WeekdayIndex.fromInt(day + 1)));
                    System.arraycopy(periodValue, 0, scheduleValue, n, 6);
                }
                byte[] buffer = encrypt(scheduleValue, bleThermostat);
                characteristic.setValue(buffer);
                return true;
            }
            case 1: {
                byte[] scheduleValue = new byte[12];
                for (int day = 0; day < 2; ++day) {
                    byte[] buffer = composePeriod(bleThermostat.getDaySchedule(WeekdayIndex.fromInt(4 + day)));
                    System.arraycopy(buffer, 0, scheduleValue, day * 6, buffer.length);
                }
                byte[] buffer = encrypt(scheduleValue, bleThermostat);
                characteristic.setValue(buffer);
                return true;
            }
            case 2: {
                byte[] scheduleValue = new byte[12];
                for (int day = 0; day < 2; ++day) {
                    byte[] buffer = composePeriod(bleThermostat.getDaySchedule(WeekdayIndex.fromInt(6 + day)));
                    System.arraycopy(buffer, 0, scheduleValue, day * 6, buffer.length);
                }
                byte[] buffer = encrypt(scheduleValue, bleThermostat);
                characteristic.setValue(buffer);
                return true;
            }
        }
        return false;
    }

    private static boolean composeManualTemperature(BluetoothGattCharacteristic characteristic, BLEThermostat bleThermostat) {
        // Only byte 0 carries the set point; byte 1 stays zero, and encrypt pads the two bytes to
        // eight.
        byte[] manualTempValue = new byte[2];
        int n = 0;
        manualTempValue[n] = convertTemperature(bleThermostat.getSetPointTemperature());
        ++n;

        byte[] buffer = encrypt(manualTempValue, bleThermostat);
        characteristic.setValue(buffer);
        return true;
    }

    /**
     * Sends the language string's UTF-8 bytes. If encoding fails it sends the bytes of "EN"
     * instead, and if that also fails it sends an empty payload, which encrypt pads to eight zero
     * bytes. It always returns true.
     */
    private static boolean composeLanguage(BluetoothGattCharacteristic characteristic, BLEThermostat bleThermostat) {
        byte[] languageValue = new byte[0];
        try {
            languageValue = bleThermostat.getLanguage().getBytes("UTF-8");
            byte[] buffer = encrypt(languageValue, bleThermostat);
            characteristic.setValue(buffer);
            return true;
        } catch (UnsupportedEncodingException e) {
            EcoLog.e(TAG, "composeLanguage: failed!", e);
        }
        try {
            languageValue = "EN".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            EcoLog.e(TAG, "composeLanguage: failed!", e);
        }
        byte[] buffer = encrypt(languageValue, bleThermostat);
        characteristic.setValue(buffer);
        return true;
    }

    private static boolean composeDeviceName(BluetoothGattCharacteristic characteristic, BLEThermostat bleThermostat) {
        // The name field is fixed at 15 bytes. Longer UTF-8 encodings are cut at byte 15 and
        // shorter ones are zero-filled; encrypt pads the field to 16.
        byte[] nameValue = new byte[15];
        try {
            byte[] nameUtf8 = bleThermostat.getName().getBytes("UTF-8");
            System.arraycopy(nameUtf8, 0, nameValue, 0, Math.min(nameUtf8.length, 15));

            byte[] buffer = encrypt(nameValue, bleThermostat);
            characteristic.setValue(buffer);
            return true;
        } catch (UnsupportedEncodingException e) {
            EcoLog.e(TAG, "composeDeviceName: failed!", e);
        }
        return false;
    }

    private static boolean composeBootloader(BluetoothGattCharacteristic characteristic, BLEThermostat bleThermostat) {
        // This value comes from XxteaWrapper.encryptSelf using the secret alone, with no model
        // fields and no call to encrypt.
        byte[] buffer = XxteaWrapper.encryptSelf(bleThermostat.getSecret());

        characteristic.setValue(buffer);
        return true;
    }

    private static boolean composeEpochTime(BluetoothGattCharacteristic characteristic, BLEThermostat bleThermostat) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // Bytes 0-3 hold the current time as big-endian epoch seconds. Bytes 4-7 hold the
            // default time zone's raw offset in seconds, which excludes daylight saving; for
            // example, a zone one hour ahead of UTC gives 3,600. The eight bytes need no padding.
            int epochSeconds = (int) (bleThermostat.getCurrentTime().getTime() / 1000);
            outputStream.write(ByteBuffer.allocate(4).putInt(epochSeconds).array());

            int secondOffset = new GregorianCalendar().getTimeZone().getRawOffset() / 1000;
            outputStream.write(ByteBuffer.allocate(4).putInt(secondOffset).array());
        } catch (IOException e) {
            EcoLog.e(TAG, "composeEpochTime: failed!", e);
            return false;
        }
        byte[] value = encrypt(outputStream.toByteArray(), bleThermostat);
        characteristic.setValue(value);
        return true;
    }

    private static boolean composeErrorCode(BluetoothGattCharacteristic characteristic, BLEThermostat bleThermostat) {
        // The error flags go out as a big-endian short in two bytes, which encrypt pads to eight.
        short s = bleThermostat.getErrorFlags();
        byte[] value = encrypt(ByteBuffer.allocate(2).putShort(s).array(), bleThermostat);

        characteristic.setValue(value);
        return true;
    }

    /**
     * Each of the three periods contributes a start byte and an end byte. Each is the value
     * divided by 30 with the remainder dropped, e.g. 390 gives 13 and 1,320 gives 44. The byte
     * cast keeps only the low eight bits of the quotient.
     */
    private static byte[] composePeriod(WeekdaySchedule day) {
        byte[] periodValue = new byte[6];

        int n = 0;
        periodValue[n++] = (byte) (day.getFirstPeriodStart() / 30);
        periodValue[n++] = (byte) (day.getFirstPeriodEnd() / 30);

        periodValue[n++] = (byte) (day.getSecondPeriodStart() / 30);
        periodValue[n++] = (byte) (day.getSecondPeriodEnd() / 30);

        periodValue[n++] = (byte) (day.getThirdPeriodStart() / 30);
        periodValue[n++] = (byte) (day.getThirdPeriodEnd() / 30);

        return periodValue;
    }

    /**
     * Doubles the temperature so the byte counts half degrees, clamps it to 0-255 and truncates.
     * For example, 21.5 gives 43 and 21.7 gives 43.4, which becomes 43. Negative values give 0,
     * and 127.5 or more gives 255, which is stored as the signed byte -1.
     */
    private static byte convertTemperature(float temperature) {
        int result = (int) Math.min(Math.max(temperature * 2.0f, 0f), 255f);
        return (byte) result;
    }

    /**
     * Concatenates each byte's decimal form, parses the string as one int and returns it as four
     * big-endian bytes, e.g. {1, 2, 3, 4} gives "1234", then 1234, then 00 00 04 D2. A leading
     * zero is lost, so {0, 1, 2, 3} gives 123. An empty array, or a string beyond int range,
     * throws NumberFormatException.
     */
    public static byte[] convertPin(byte[] pin) {
        StringBuilder sbPin = new StringBuilder();
        for (byte b : pin) {
            sbPin.append(b);
        }
        int intPin = Integer.valueOf(sbPin.toString()).intValue();
        return ByteBuffer.allocate(4).putInt(intPin).array();
    }

}
