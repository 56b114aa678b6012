package com.obronex.eco2.model.thermostat;

import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.eco2.model.thermostat.properties.Orientation;
import com.obronex.eco2.model.thermostat.properties.WeekdayIndex;
import com.obronex.eco2.model.thermostat.properties.WeekdaySchedule;
import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * Class representing Obronex thermostat properties backup. Has properties, which are either absolute or changed for the last time
 * in thermostat. Current time, current room temperature and other current thermostat changing states are omitted.
 */
public class ThermostatConfiguration {
    /**
     * Thermostat MAC address.
     */
    @Expose
    private String macAddress;
    /**
     * Current thermostat current set point temperature.
     */
    @Expose
    private float setPointTemperature;
    /**
     * Thermostat preset-temperature for at home-regime.
     */
    @Expose
    private float atHomeTemperature;
    /**
     * Thermostat preset-temperature for away-regime.
     */
    @Expose
    private float awayTemperature;
    /**
     * Thermostat calendar for all 7 days of the week, indexed by the weekday's int value.
     */
    @Expose
    private final WeekdaySchedule[] schedules = new WeekdaySchedule[7];

    /**
     * Thermostat ChildLock state.
     */
    @Expose
    private boolean isChildLock;
    /**
     * Thermostat mounted state.
     */
    @Expose
    private boolean isMounted;
    /**
     * Thermostat calibration state.
     */
    @Expose
    private boolean calibrated;
    /**
     * Thermostat reaction time.
     */
    @Expose
    private boolean reactionTime;
    /**
     * Thermostat display direction. Vertical when 1, Horizontal when 0.
     */
    @Expose
    private Orientation displayOrientation;
    /**
     * Thermostat mounting direction.
     */
    @Expose
    private Orientation thermostatOrientation;
    /**
     * Thermostat DaylightSaving state. DS is enabled when true.
     */
    @Expose
    private boolean isDaylightSaving;
    /**
     * Forecast display state.
     */
    @Expose
    private boolean isForecast;
    /**
     * Minimal selectable temperature.
     */
    @Expose
    private float min;
    /**
     * Maximal selectable temperature.
     */
    @Expose
    private float max;
    /**
     * Frost protection temperature level.
     */
    @Expose
    private float frost;
    /**
     * Thermostat regime.
     */
    @Expose
    private Mode mode;
    /**
     * Vacation temperature level, which is used by a thermostat while it is in a Holiday regime
     */
    @Expose
    private float vacationTemperature;
    /**
     * Starting date of a Holiday regime
     */
    @Expose
    private Date vacationStart;
    /**
     * Ending date of a Holiday regime
     */
    @Expose
    private Date vacationEnd;

    /**
     * Create configuration snapshot based on the given thermostat.
     *
     * @param bleThermostat
     *            Thermostat whose settings are copied.
     */
    public ThermostatConfiguration(final BLEThermostat bleThermostat) {
        /**
         * MAC address of the device.
         */
        macAddress = bleThermostat.getMacAddress();
        /**
         * Current set point temperature of a thermostat
         */
        setPointTemperature = bleThermostat.getSetPointTemperature();
        /**
         * Preset temperature of a thermostat for an "At home" mode
         */
        atHomeTemperature = bleThermostat.getAtHomeTemperature();
        /**
         * Preset temperature of a thermostat for an "Away" mode
         */
        awayTemperature = bleThermostat.getAwayTemperature();
        /**
         * Schedule for each day of the week.
         */
        schedules[WeekdayIndex.SUNDAY.intValue] = bleThermostat.getDaySchedule(WeekdayIndex.SUNDAY);
        // Each slot is chosen by the day's intValue, so the seven days need distinct intValue
        // values in 0..6; otherwise one day overwrites another or the write throws
        // ArrayIndexOutOfBoundsException.
        schedules[WeekdayIndex.MONDAY.intValue] = bleThermostat.getDaySchedule(WeekdayIndex.MONDAY);
        schedules[WeekdayIndex.TUESDAY.intValue] = bleThermostat.getDaySchedule(WeekdayIndex.TUESDAY);
        schedules[WeekdayIndex.WEDNESDAY.intValue] = bleThermostat.getDaySchedule(WeekdayIndex.WEDNESDAY);
        schedules[WeekdayIndex.THURSDAY.intValue] = bleThermostat.getDaySchedule(WeekdayIndex.THURSDAY);
        schedules[WeekdayIndex.FRIDAY.intValue] = bleThermostat.getDaySchedule(WeekdayIndex.FRIDAY);
        schedules[WeekdayIndex.SATURDAY.intValue] = bleThermostat.getDaySchedule(WeekdayIndex.SATURDAY);
        /**
         * Thermostat ChildLock.
         */
        isChildLock = bleThermostat.isChildLock();
        /**
         * Thermostat mounted flag.
         */
        isMounted = bleThermostat.isMounted();
        /**
         * Thermostat calibration state.
         */
        calibrated = bleThermostat.isCalibrated();
        /**
         * Thermostat reaction time.
         */
        reactionTime = bleThermostat.isReactionTime();
        /**
         * Thermostat display direction. Vertical when 1, Horizontal when 0.
         */
        displayOrientation = bleThermostat.getDisplayOrientation();
        /**
         * Mounting direction. Main Body can be mounted Vertical when 1,
         * Horizontal when 0.
         */
        thermostatOrientation = bleThermostat.getThermostatOrientation();
        /**
         * Thermostat DaylightSaving state. DS is enabled when true.
         */
        isDaylightSaving = bleThermostat.isDaylightSaving();
        /**
         * Forecast display state.
         */
        isForecast = bleThermostat.isForecast();
        /**
         * Minimal preset-temperature of a thermostat.
         */
        min = bleThermostat.getMin();
        /**
         * Maximal preset-temperature of a thermostat.
         */
        max = bleThermostat.getMax();
        /**
         * Frost protection temperature.
         */
        frost = bleThermostat.getFrost();
        /**
         * Thermostat regime.
         */
        mode = bleThermostat.getMode();
        /**
         * Vacation temperature, which is used by a thermostat, while it is in a Holiday regime
         */
        vacationTemperature = bleThermostat.getVacationTemperature();
        /**
         * Starting date of a Holiday regime
         */
        vacationStart = bleThermostat.getVacationStart();
        /**
         * Ending date of a Holiday regime
         */
        vacationEnd = bleThermostat.getVacationEnd();
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Taken when the snapshot was built; later changes on the device are not reflected here.
     */
    public float getSetPointTemperature() {
        return setPointTemperature;
    }

    public float getAtHomeTemperature() {
        return atHomeTemperature;
    }

    public float getAwayTemperature() {
        return awayTemperature;
    }

    /**
     * Returns the stored instance, not a copy. WeekdaySchedule is mutable, so changing the result
     * changes this snapshot. Throws ArrayIndexOutOfBoundsException if day.intValue is outside
     * 0..6, and NullPointerException if day is null.
     */
    public WeekdaySchedule getDaySchedule(WeekdayIndex day) {
        return schedules[day.intValue];
    }

    public boolean isChildLock() {
        return isChildLock;
    }

    public boolean isMounted() {
        return isMounted;
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    /**
     * Kept as a plain boolean, not as the ReactionTime enum.
     */
    public boolean isReactionTime() {
        return reactionTime;
    }

    /**
     * HORIZONTAL has intValue 0 and VERTICAL has 1, matching the field comment.
     */
    public Orientation getDisplayOrientation() {
        return displayOrientation;
    }

    public Orientation getThermostatOrientation() {
        return thermostatOrientation;
    }

    public boolean isDaylightSaving() {
        return isDaylightSaving;
    }

    public boolean isForecast() {
        return isForecast;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public float getFrost() {
        return frost;
    }

    /**
     * Returned as stored, so it can be any Mode constant, including UNKNOWN.
     */
    public Mode getMode() {
        return mode;
    }

    public float getVacationTemperature() {
        return vacationTemperature;
    }

    /**
     * Returns the stored Date object itself. Date is mutable, so a caller that modifies it alters
     * this configuration.
     */
    public Date getVacationStart() {
        return vacationStart;
    }

    /**
     * Same as getVacationStart: the stored mutable Date is returned, not a copy.
     */
    public Date getVacationEnd() {
        return vacationEnd;
    }
}
