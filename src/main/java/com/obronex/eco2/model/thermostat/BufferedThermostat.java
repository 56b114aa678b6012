/*
 * Holds one thermostat's settings in memory, with every field marked for Gson through @Expose, and
 * works out which temperature currently applies. Mode, setpoint, at-home and away temperatures,
 * the weekly schedule and the vacation window all feed a shared hasTemporarySetpoint flag. The
 * setters recompute that flag against the state for the current 15-minute slot of today, which
 * comes from Eco2Model's active intervals. getCurrentTemperature then picks a value from the flag,
 * an ongoing vacation window and that state. setConfiguration loads everything in bulk, and
 * subclasses supply getFirmwareRevision.
 */
package com.obronex.eco2.model.thermostat;

import android.util.Base64;

import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.model.alerts.Eco2Alert;
import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.eco2.model.thermostat.properties.Orientation;
import com.obronex.eco2.model.thermostat.properties.WeekdayIndex;
import com.obronex.eco2.model.thermostat.properties.WeekdaySchedule;
import com.obronex.eco2.util.BitHelper;
import com.obronex.eco2.util.EcoLog;
import com.obronex.shared.model.ActiveInterval;
import com.obronex.shared.view.mainscreencircle.MainCircleState;
import com.google.gson.annotations.Expose;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class BufferedThermostat implements Thermostat
{
	private static final String TAG = "BufferedThermostat";

	@Expose
	private byte[] updateToken;
	@Expose
	private boolean isChildLock = false;
	@Expose
	private boolean isMounted = false;
	@Expose
	private Orientation displayOrientation = Orientation.HORIZONTAL;
	@Expose
	private Orientation thermostatOrientation = Orientation.HORIZONTAL;
	@Expose
	private boolean isDaylightSaving = false;
	@Expose
	private boolean isForecast = false;
	@Expose
	private float min;
	@Expose
	private float max;
	@Expose
	private float vacation;
	@Expose
	private float frost;
	@Expose
	private Mode returnMode;
	@Expose
	private Mode mode = Mode.UNKNOWN;
	@Expose
	private Date vacationStart = null;
	@Expose
	private Date vacationEnd = null;
	/**
	 * One entry per weekday, indexed by WeekdayIndex.intValue. Entries stay null until
	 * setDaySchedule or setConfiguration fills them.
	 */
	@Expose
	private final WeekdaySchedule[] schedules = new WeekdaySchedule[7];
	@Expose
	protected String name = "Uninitialized Thermostat Name";
	@Expose
	protected String softwareRevision = "4.2";
	@Expose
	protected float setPointTemperature;
	@Expose
	protected boolean pinSet;
	@Expose
	private boolean calibrated;
	@Expose
	private boolean reactionTime;
	@Expose
	private Date currentTime;
	@Expose
	private short errorFlags;
	@Expose
	private byte[] pin = new byte[4];
	@Expose
	private boolean bootloader;
	@Expose
	private float atHomeTemperature;
	@Expose
	private float awayTemperature;
	/**
	 * True while the setpoint differs from what the current state prescribes.
	 * getCurrentTemperature then returns the setpoint ahead of everything else.
	 */
	@Expose
	private boolean hasTemporarySetpoint = false;
	@Expose
	private float roomTemperature;

	public boolean isChildLock()
	{
		return this.isChildLock;
	}

	public void setChildLock(boolean childLock)
	{
		this.isChildLock = childLock;
	}

	public boolean isMounted()
	{
		return this.isMounted;
	}

	public void setMounted(boolean mounted)
	{
		this.isMounted = mounted;
	}

	public boolean isDaylightSaving()
	{
		return this.isDaylightSaving;
	}

	public void setDaylightSaving(boolean daylightSaving)
	{
		this.isDaylightSaving = daylightSaving;
	}

	public boolean isForecast()
	{
		return this.isForecast;
	}

	public void setForecast(boolean forecast)
	{
		this.isForecast = forecast;
	}

	public Orientation getDisplayOrientation()
	{
		return this.displayOrientation;
	}

	public void setDisplayOrientation(Orientation displayOrientation)
	{
		this.displayOrientation = displayOrientation;
	}

	public Orientation getThermostatOrientation()
	{
		return this.thermostatOrientation;
	}

	public void setThermostatOrientation(Orientation thermostatOrientation)
	{
		this.thermostatOrientation = thermostatOrientation;
	}

	@Override
	public float getMin()
	{
		return this.min;
	}

	@Override
	public void setMin(float min)
	{
		this.min = min;
	}

	@Override
	public float getMax()
	{
		return this.max;
	}

	@Override
	public void setMax(float max)
	{
		this.max = max;
	}

	@Override
	public float getVacationTemperature()
	{
		return this.vacation;
	}

	@Override
	public void setVacationTemperature(float vacation)
	{
		this.vacation = vacation;
	}

	@Override
	public float getFrost()
	{
		return this.frost;
	}

	@Override
	public void setFrost(float frost)
	{
		this.frost = frost;
	}

	public Mode getMode()
	{
		return this.mode;
	}

	/**
	 * A null mode is logged and ignored, and setting the mode already active is a no-op, so the
	 * setpoint logic below only runs on a real change.
	 */
	public void setMode(Mode new_mode)
	{
		if (new_mode == null)
		{
			EcoLog.e(TAG, "setMode: attempting to set mode == null!", new NullPointerException("mode == null"));
			return;
		}

		if (new_mode == this.mode)
			return;

		Mode old_mode = this.mode;

		// With no known previous mode, the previous mode is derived from the new mode's int value,
		// so the transition rules below still have something to compare.
		if (Mode.UNKNOWN.equals(old_mode))
			old_mode = Mode.fromReturnInt(new_mode.intValue);

		// This is read before the mode changes, so it is the temperature under the old mode. A
		// switch from schedule to manual then keeps the scheduled temperature as the manual
		// setpoint.
		float currentTemperature = getCurrentTemperature();

		this.mode = new_mode;
		// Entering vacation remembers only schedule or manual as the return mode. Otherwise
		// schedule to manual without an override copies the old scheduled temperature, and manual
		// to schedule copies the temperature the schedule now prescribes.
		if (Mode.VACATION.equals(this.mode))
		{
			// turn on vacation mode
			if (Mode.SCHEDULE.equals(old_mode) || Mode.MANUAL.equals(old_mode))
				this.setReturnMode(old_mode);

			if (this.isInitialized())
			{
				Eco2Model.setLastVacationWrittenDate();
				Eco2Model.setLastVacationWrittenWasUpdate(false);
			}
		}
		else if (Mode.SCHEDULE.equals(old_mode) && Mode.MANUAL.equals(this.mode) && !hasTemporarySetpoint)
			this.setSetPointTemperature(currentTemperature);
		else if (Mode.MANUAL.equals(old_mode) && Mode.SCHEDULE.equals(this.mode))
			this.setSetPointTemperature(this.getCurrentTemperature());

		// Any mode change ends with no temporary setpoint, even though setSetPointTemperature
		// above may have set the flag.
		hasTemporarySetpoint = false;
	}

	public void leavePauseMode()
	{
		if (this.getMode() != Mode.PAUSE)
			return;

		// If no return mode was stored, setMode receives null, logs it and leaves the thermostat
		// paused.
		this.setMode(this.getReturnMode());
	}

	public Date getVacationStart()
	{
		return this.vacationStart;
	}

	public void setVacation(Date start, Date end)
	{
		this.vacationStart = start;
		this.vacationEnd = end;
	}

	public Date getVacationEnd()
	{
		return this.vacationEnd;
	}

	@Override
	public float getSetPointTemperature()
	{
		return this.setPointTemperature;
	}

	/**
	 * Sets the setpoint and marks it as temporary when it differs from the
	 * scheduled temperature of the current state.
	 * @param temperature
	 */
	public void setSetPointTemperature(float temperature)
	{
		this.setPointTemperature = temperature;

		// getSetpointState yields only MANUAL, AT_HOME, AWAY, VACATION or UNKNOWN, and pause mode
		// maps to UNKNOWN.
		switch (this.getSetpointState())
		{
			case AT_HOME:
				// The comparison is exact float equality. For example, at-home 21.0 with setpoint
				// 21.5 marks the setpoint temporary, while 21.0 does not.
				this.hasTemporarySetpoint = this.setPointTemperature != this.getAtHomeTemperature();
				break;
			case PAUSE:
			case VACATION:
				EcoLog.e(TAG, "setSetPointTemperature: cannot set setpoint when in vacation- or pause mode.");
				this.hasTemporarySetpoint = false;
				break;
			case MANUAL:
				this.hasTemporarySetpoint = false;
				break;
			case AWAY:
			case ASLEEP:
				this.hasTemporarySetpoint = this.setPointTemperature != this.getAwayTemperature();
				break;
			case UNKNOWN:
				EcoLog.e(TAG, "setSetPointTemperature: called with state=UNKNOWN");
				this.hasTemporarySetpoint = false;
				break;
		}

	}

	public float getRoomTemperature()
	{
		return this.roomTemperature;
	}

	public void setRoomTemperature(float temperature)
	{
		this.roomTemperature = temperature;
	}

	public float getAtHomeTemperature()
	{
		return this.atHomeTemperature;
	}

	public void setAtHomeTemperature(float temperature)
	{
		// An unchanged value returns early, so a temporary setpoint survives re-sending the same
		// at-home temperature.
		if (this.atHomeTemperature == temperature)
			return;

		this.atHomeTemperature = temperature;
		// If the schedule currently says at home, the setpoint follows the new value and any
		// override is dropped.
		if (this.getSetpointState() == MainCircleState.AT_HOME)
		{
			this.setPointTemperature = temperature;
			this.hasTemporarySetpoint = false;
		}
	}

	public float getAwayTemperature()
	{
		return this.awayTemperature;
	}

	public void setAwayTemperature(float temperature)
	{
		if (this.awayTemperature == temperature)
			return;

		this.awayTemperature = temperature;
		if (this.getSetpointState() == MainCircleState.AWAY)
		{
			this.setPointTemperature = temperature;
			this.hasTemporarySetpoint = false;
		}
	}

	public void writeDaySchedule(WeekdayIndex day, WeekdaySchedule intervals)
	{
		this.setDaySchedule(day, intervals);
	}

	public WeekdaySchedule getDaySchedule(WeekdayIndex day)
	{
		return this.schedules[day.intValue];
	}

	public WeekdaySchedule[] getFullSchedule()
	{
		// This returns the internal array itself, so a caller that writes into it changes this
		// thermostat's schedule.
		return this.schedules;
	}


	/**
	 * Sets the schedule for a day.
	 * When today's schedule is replaced and the at-home state for the current time stays the
	 * same, a setpoint that differs from the current temperature is kept as a temporary setpoint.
	 *
	 * @param day
	 * @param schedule
	 */
	public void setDaySchedule(WeekdayIndex day, WeekdaySchedule schedule)
	{
		WeekdayIndex todayWeekday = Eco2Model.getTodaysWeekday();
		// Today's schedule is read before the store below, because the day being written may be
		// today.
		WeekdaySchedule todaysOldSchedule = schedules[todayWeekday.intValue];

		schedules[day.intValue] = schedule;

		// Only replacing today's schedule when an old one existed can affect the current setpoint.
		// Other days are just stored.
		if (todaysOldSchedule != null && day.intValue == todayWeekday.intValue)
		{
			int timeIndex = calculateCurrentTimeIndex();
			List<ActiveInterval> activeIntervalsOld = Eco2Model.getActiveIntervals(todaysOldSchedule);
			List<ActiveInterval> activeIntervalsNew = Eco2Model.getActiveIntervals(schedule);

			// The at-home status at the current slot under the old and new schedules.
			boolean atHomeOld = isAtHome(timeIndex, activeIntervalsOld);
			boolean atHomeNew = isAtHome(timeIndex, activeIntervalsNew);

			// getCurrentTemperature is evaluated while the flag still holds its previous value. If
			// that value was true, it returns the setpoint itself, the comparison fails and the
			// flag clears.
			this.hasTemporarySetpoint = atHomeOld == atHomeNew && this.getSetPointTemperature() != this.getCurrentTemperature();

			// In schedule mode without an override, the setpoint is reset to whatever temperature
			// the current state prescribes.
			if (Mode.SCHEDULE.equals(this.getMode()) && !hasTemporarySetpoint)
				this.setSetPointTemperature(this.getCurrentTemperature());
		}
	}

	public boolean compareSchedule(WeekdaySchedule[] schedules)
	{
		if (schedules == null)
			return false;

		// Iteration follows the given array's length, and each entry is matched against the same
		// index here. An empty array compares as equal.
		for (int i = 0; i < schedules.length; i++)
		{
			WeekdaySchedule schedule1 = schedules[i];
			WeekdaySchedule schedule2 = this.schedules[i];

			if (schedule1 == null && schedule2 == null)
				continue;
			// A null entry in the given array counts as a match whatever is stored here. A stored
			// null against a non-null entry fails through equals.
			if (schedule1 == null)
				continue;

			if (!schedule1.equals(schedule2))
				return false;
		}

		return true;
	}

	public boolean compareVacation(Thermostat other)
	{
		Date thisStart = this.getVacationStart();
		Date thisEnd = this.getVacationEnd();
		// Both dates unset matches only another thermostat with both unset.
		if (thisStart == null && thisEnd == null)
			return other.getVacationStart() == null && other.getVacationEnd() == null;

		else if ((thisStart == null) != (thisEnd == null))
		{
			// Exactly one date set is treated as inconsistent and never matches.
			EcoLog.e(TAG, "vacation start or vacation end is null, but not both!");
			return false;
		}

		// Date.equals returns false for null, so the other thermostat must have both dates set.
		return thisStart.equals(other.getVacationStart()) && thisEnd.equals(other.getVacationEnd());
	}

	@Override
	public byte[] getUpdateToken()
	{
		EcoLog.d(TAG, "getUpdateToken() called");
		return this.updateToken;
	}

	@Override
	public void setUpdateToken(byte[] updateToken)
	{
		EcoLog.d(TAG, "setUpdateToken() called");
		this.updateToken = updateToken;
	}

	@Override
	public String base64EncodedUpdateToken()
	{
		// Without a token, a fixed string is returned instead of an encoding.
		if (getUpdateToken() == null)
			return "abcdefghijklmnop";

		// No padding and no line breaks, so for example a 16-byte token encodes to 22 characters
		// instead of 24.
		String ret = Base64.encodeToString(getUpdateToken(), Base64.NO_PADDING | Base64.NO_WRAP);

		EcoLog.d(TAG, "base64EncodedUpdateToken() called");
		return ret;
	}

	@Override
	public String getLanguage()
	{
		Locale currentLocale = Locale.getDefault();
		return currentLocale.getLanguage();
	}

	@Override
	public boolean isSetupMode()
	{
		return false;
	}

	@Override
	public boolean isConnected()
	{
		return true;
	}

	public byte[] getPin()
	{
		return this.pin;
	}

	public void setPin(byte[] pin)
	{
		this.pin = pin;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public void rename(String name)
	{
		setName(name);
	}

	public boolean isPinSet()
	{
		return this.pinSet;
	}

	public void setPinSet(boolean pinSet)
	{
		this.pinSet = pinSet;
	}

	public boolean isCalibrated()
	{
		return this.calibrated;
	}

	public void setCalibrated(boolean calibrated)
	{
		this.calibrated = calibrated;
	}

	///
	// REACTION TIME SETTINGS
	///
	public boolean isReactionTime()
	{
		return this.reactionTime;
	}

	public void setReactionTime(boolean reactionTime)
	{
		this.reactionTime = reactionTime;
	}

	public Date getCurrentTime()
	{
		return this.currentTime;
	}

	public void setCurrentTime(Date currentTime)
	{
		this.currentTime = currentTime;
	}

	public short getErrorFlags()
	{
		return this.errorFlags;
	}

	public void setErrorFlags(short errorFlags)
	{
		final int numOfErrorBits = 16;
		// Each of the 16 positions that BitHelper reports as set queues an alert with code
		// position + 1, so position 0 gives code 1 and position 15 gives code 16. Calling again
		// with the same flags queues the alerts again.
		for (int i = 0; i < numOfErrorBits; i++)
		{
			if (BitHelper.isBitSet(errorFlags, i))
				Eco2Model.getAlerts().offer(Eco2Alert.fromErrorCode(i + 1));
		}

		this.errorFlags = errorFlags;
	}

	@Override
	public boolean isErrorAvailable()
	{
		return false;
	}

	@Override
	public boolean isInitialized()
	{
		// if it is created, then initalized.
		return true;
	}

	@Override
	public boolean isBootloader()
	{
		return this.bootloader;
	}

	public void setBootloader(boolean bootloader)
	{
		this.bootloader = bootloader;
	}

	public String getSoftwareRevision()
	{
		return this.softwareRevision;
	}

	public float getCurrentTemperature()
	{
		MainCircleState setpointState = this.getSetpointState();
		// A temporary setpoint wins over the vacation window and the state.
		if (hasTemporarySetpoint)
			return this.setPointTemperature;

		Date now = new Date();
		// A vacation window that strictly contains the current time returns the vacation
		// temperature in any mode. Both dates must be set.
		if (this.vacationStart != null && this.vacationEnd != null)
			if (this.vacationStart.before(now) && this.vacationEnd.after(now))
				return this.getVacationTemperature();

		// For example, schedule mode during an active interval returns the at-home temperature,
		// and outside one returns the away temperature. States without a case, such as UNKNOWN,
		// fall through to the setpoint.
		switch (setpointState)
		{
			case AT_HOME:
				return this.getAtHomeTemperature();
			case MANUAL:
				return this.setPointTemperature;
			case AWAY:
			case ASLEEP:
				return this.getAwayTemperature();
			case VACATION:
				return this.getVacationTemperature();
		}

		return this.setPointTemperature;
	}

	private MainCircleState getSetpointState()
	{
		if (this.getMode() == null)
			return MainCircleState.UNKNOWN;
		switch (this.getMode())
		{
			case MANUAL:
				return MainCircleState.MANUAL;
			case SCHEDULE:
				// Schedule mode tests the current slot against today's intervals from Eco2Model,
				// not against the schedules array.
				int timeIndex = calculateCurrentTimeIndex();
				List<ActiveInterval> intervals = Eco2Model.getActiveIntervalsToday();
				return isAtHome(timeIndex, intervals) ? MainCircleState.AT_HOME : MainCircleState.AWAY;
			case VACATION:
				return MainCircleState.VACATION;
		}

		return MainCircleState.UNKNOWN;
	}

	// Intervals are given in minutes; time indexes count 15-minute slots.
	private boolean isAtHome(int timeIndex, List<ActiveInterval> intervals)
	{
		int start, durationMinutes, end;
		for (ActiveInterval i : intervals)
		{
			// The start is truncated to a slot, and the end slot is exclusive. For example, start
			// 450 with duration 90 covers slots 30 to 35, that is, 7:30 up to 9:00.
			start = i.start / 15;
			durationMinutes = i.duration;
			// The duration is truncated to whole slots as well. Duration 20 adds one slot, and any
			// duration under 15 covers no slot.
			end = start + durationMinutes / 15;

			if (timeIndex >= start && timeIndex < end)
				return true;
		}

		return false;
	}

	private int calculateCurrentTimeIndex()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// These are minutes since local midnight, 0 to 1439, giving slots 0 to 95. For example,
		// 13:47 is 827 minutes, which is slot 55.
		int time = calendar.get(Calendar.MINUTE) + 60 * calendar.get(Calendar.HOUR_OF_DAY);
		time = time % (24 * 60);

		return time / 15;
	}

	public Mode getReturnMode()
	{
		return this.returnMode;
	}

	public void setReturnMode(Mode mode)
	{
		this.returnMode = mode;
	}

	public boolean hasTemporarySetpoint()
	{
		return this.hasTemporarySetpoint;
	}

	@Override
	public String toString()
	{
		return this.getName();
	}

	@Override
	public int compareTo(Thermostat another)
	{
		// The argument is cast to BufferedThermostat, so another Thermostat implementation throws
		// ClassCastException. A null name here throws NullPointerException.
		return this.name.compareTo(((BufferedThermostat) another).getName());
	}

	public void setConfiguration(ThermostatConfiguration config)
	{
		// Fields are assigned directly, bypassing the setters. The temporary flag, the return
		// mode, alerts and the vacation-written bookkeeping are therefore not updated. Name, pin,
		// update token and error flags are left as they are.
		this.setPointTemperature = config.getSetPointTemperature();
		this.atHomeTemperature = config.getAtHomeTemperature();
		this.awayTemperature = config.getAwayTemperature();
		this.schedules[WeekdayIndex.MONDAY.intValue] = config.getDaySchedule(WeekdayIndex.MONDAY);
		this.schedules[WeekdayIndex.TUESDAY.intValue] = config.getDaySchedule(WeekdayIndex.TUESDAY);
		this.schedules[WeekdayIndex.WEDNESDAY.intValue] = config.getDaySchedule(WeekdayIndex.WEDNESDAY);
		this.schedules[WeekdayIndex.THURSDAY.intValue] = config.getDaySchedule(WeekdayIndex.THURSDAY);
		this.schedules[WeekdayIndex.FRIDAY.intValue] = config.getDaySchedule(WeekdayIndex.FRIDAY);
		this.schedules[WeekdayIndex.SATURDAY.intValue] = config.getDaySchedule(WeekdayIndex.SATURDAY);
		this.schedules[WeekdayIndex.SUNDAY.intValue] = config.getDaySchedule(WeekdayIndex.SUNDAY);
		this.isChildLock = config.isChildLock();
		this.isMounted = config.isMounted();
		this.calibrated = config.isCalibrated();
		this.reactionTime = config.isReactionTime();
		this.displayOrientation = config.getDisplayOrientation();
		this.thermostatOrientation = config.getThermostatOrientation();
		this.isDaylightSaving = config.isDaylightSaving();
		this.isForecast = config.isForecast();
		this.min = config.getMin();
		this.max = config.getMax();
		this.frost = config.getFrost();
		this.mode = config.getMode();
		this.vacation = config.getVacationTemperature();
		this.vacationStart = config.getVacationStart();
		this.vacationEnd = config.getVacationEnd();
	}
}
