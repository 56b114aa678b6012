/*
 * Builds a demonstration thermostat with no device behind it: the constructor pushes a fixed set
 * of values through the inherited setters, then installs a default weekly schedule.
 */
package com.obronex.eco2.model.thermostat;

import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.eco2.model.thermostat.properties.Orientation;
import com.obronex.eco2.model.thermostat.properties.WeekdayIndex;
import com.obronex.eco2.model.thermostat.properties.WeekdaySchedule;

import java.util.Date;

public class VirtualThermostat extends BufferedThermostat {

    public VirtualThermostat() {
        setName("Example demo");
        setMode(Mode.MANUAL);
        setPinSet(false);
        setPin(null);
        setChildLock(false);
        setFrost(6f);
        setMin(6f);
        setMax(28f);
        setCalibrated(true);
        setReactionTime(true);
        setDisplayOrientation(Orientation.HORIZONTAL);
        setThermostatOrientation(Orientation.HORIZONTAL);
        setMounted(true);
        setVacationTemperature(15f);
        setVacation(null, null);
        setSetPointTemperature(18.5f);
        setRoomTemperature(21.5f);
        setAtHomeTemperature(21f);
        setAwayTemperature(17f);
        setCurrentTime(new Date());
        setForecast(false);
        setDaylightSaving(false);

        setDefaultSchedule();
    }

    /**
     * There is no device to report a revision, so this returns null and callers must accept null
     * here.
     */
    @Override
    public String getFirmwareRevision() {
        return null;
    }

    private void setDefaultSchedule() {
        // Indices 1 to 5 each get two periods, 360 to 480 and 960 to 1350, both of which pass the
        // start-before-end check.
        for (int i=1; i <= 5; i++) {
            // A fresh instance for each day keeps days from sharing one mutable schedule.
            WeekdaySchedule ws = new WeekdaySchedule();
            ws.setFirstPeriod(360, 480);
            ws.setSecondPeriod(960, 1350);
            setDaySchedule(WeekdayIndex.fromInt(i), ws);
        }
        // Indices 6 and 7 get one period from 360 to 1350; their second and third periods stay at
        // zero.
        for (int i=6; i <= 7; i++) {
            WeekdaySchedule ws = new WeekdaySchedule();
            ws.setFirstPeriod(360, 1350);
            setDaySchedule(WeekdayIndex.fromInt(i), ws);
        }

    }

}
