/*
 * Declares the operations the app performs on a thermostat: temperature limits and levels, mode
 * and return mode, the vacation window, the setpoint, the weekly schedule, the pin, the update
 * token, device flags and orientations. BufferedThermostat implements all of these except
 * getFirmwareRevision, which its subclasses provide. Ordering is natural through Comparable.
 */
package com.obronex.eco2.model.thermostat;

import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.eco2.model.thermostat.properties.Orientation;
import com.obronex.eco2.model.thermostat.properties.WeekdayIndex;
import com.obronex.eco2.model.thermostat.properties.WeekdaySchedule;

import java.util.Date;

/**
 * BufferedThermostat orders thermostats by name and expects the other side to be a
 * BufferedThermostat as well.
 */
public interface Thermostat extends Comparable<Thermostat>
{
	float getMin();

	void setMin(float min);

	float getMax();

	void setMax(float max);

	float getVacationTemperature();

	void setVacationTemperature(float vacation);

	float getFrost();

	void setFrost(float frost);

	byte[] getPin();

	void setPin(byte[] pin);

	String getName();

	void setName(String name);

	void rename(String name);

	boolean isPinSet();

	void setPinSet(boolean pinSet);

	boolean isInitialized();

	boolean isSetupMode();

	boolean isConnected();

	Mode getMode();

	void setMode(Mode mode);

	void leavePauseMode();

	Date getVacationStart();

	void setVacation(Date start, Date end);

	Date getVacationEnd();

	float getSetPointTemperature();

	void setSetPointTemperature(float temperature);

	float getAtHomeTemperature();

	void setAtHomeTemperature(float temperature);

	float getAwayTemperature();

	void setAwayTemperature(float temperature);

	void setRoomTemperature(float temperature);

	float getRoomTemperature();

	/**
	 * In BufferedThermostat, this only delegates to setDaySchedule, including its setpoint
	 * adjustment for today.
	 */
	void writeDaySchedule(WeekdayIndex day, WeekdaySchedule intervals);

	WeekdaySchedule getDaySchedule(WeekdayIndex day);

	WeekdaySchedule[] getFullSchedule();

	void setDaySchedule(WeekdayIndex day, WeekdaySchedule schedule);

	/**
	 * In BufferedThermostat, null entries in the argument count as matching, and a null argument
	 * never matches.
	 */
	boolean compareSchedule(WeekdaySchedule[] schedule);

	boolean compareVacation(Thermostat other);

	byte[] getUpdateToken();

	void setUpdateToken(byte[] token);

	String base64EncodedUpdateToken();

	String getLanguage();

	boolean isCalibrated();

	void setCalibrated(boolean calibrated);

	boolean isReactionTime();

	void setReactionTime(boolean reactionTime);

	Date getCurrentTime();

	void setCurrentTime(Date currentTime);

	short getErrorFlags();

	void setErrorFlags(short errorFlags);

	boolean isErrorAvailable();

	boolean isBootloader();

	void setBootloader(boolean bootloader);

	/**
	 * This is the temperature that currently applies, chosen from the temporary setpoint, the
	 * vacation window and the mode.
	 */
	float getCurrentTemperature();

	String getFirmwareRevision();

	String getSoftwareRevision();

	Mode getReturnMode();

	void setReturnMode(Mode mode);

	boolean hasTemporarySetpoint();

	boolean isChildLock();

	void setChildLock(boolean childLock);

	boolean isMounted();

	void setMounted(boolean mounted);

	boolean isDaylightSaving();

	void setDaylightSaving(boolean daylightSaving);

	boolean isForecast();

	void setForecast(boolean forecast);

	Orientation getDisplayOrientation();

	void setDisplayOrientation(Orientation displayOrientation);

	Orientation getThermostatOrientation();

	void setThermostatOrientation(Orientation thermostatOrientation);
}
