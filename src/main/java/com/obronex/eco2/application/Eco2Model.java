/*
 * Keeps the app's one current thermostat and its session state in static fields, and offers the
 * queries and writes that screens call. connect first drops any current thermostat, then stores
 * the new one, notifies listeners and starts a two-minute idle timer on the main looper.
 * disconnect records an initialized BLE thermostat as last connected, delays its BLE disconnect
 * and clears the current one. Most getters return neutral values, and most setters do nothing,
 * unless a thermostat is connected and initialized. Firmware update state is kept as Gson JSON in
 * SharedPreferences, so it outlives the process, while the last-connected data and write dates
 * decide within ten minutes whether values can be carried to another thermostat.
 */
package com.obronex.eco2.application;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.activities.main.MainScreenController;
import com.obronex.eco2.base.Eco2Application;
import com.obronex.eco2.communication.ble.BLEService;
import com.obronex.eco2.model.alerts.AlertQueue;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.model.thermostat.Thermostat;
import com.obronex.eco2.model.thermostat.ThermostatConfiguration;
import com.obronex.eco2.model.thermostat.VirtualThermostat;
import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.eco2.model.thermostat.properties.WeekdayIndex;
import com.obronex.eco2.model.thermostat.properties.WeekdaySchedule;
import com.obronex.eco2.util.Analytics;
import com.obronex.eco2.util.EcoLog;
import com.obronex.shared.model.ActiveInterval;
import com.obronex.shared.view.mainscreencircle.MainCircleState;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obnefen.cypressotaupdate.ota.FirmwareUpdater;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * All members are static, so the whole app shares one model, and every caller reads and changes
 * the same fields. initialize puts them back to their starting values.
 */
public class Eco2Model {
	private static final String TAG = "Eco2Model";
	
	/**
	 * Delay in milliseconds between disconnect() and the actual BLE disconnect, which is posted on
	 * mainHandler.
	 */
	private static final long DISCONNECT_DELAY = 200;

	public static final String BrickedThermostatID = "BrickedThermostat";
	public static BLEThermostat brickedThermostat;
	public static String HACK_newFirmwareVersion;
	private static FirmwareUpdater firmwareUpdater;
	private static BLEThermostat updatedThermostat;

	/**
	 * Returns false when nothing is connected. Otherwise it is true for any software revision
	 * other than exactly "4.2", and that includes a null revision, because equals is called on the
	 * literal.
	 */
	public static boolean hasSoftwareUpdate() {
		if( !isConnected() ) {
			return false;
		}

		return ! "4.2".equals(Eco2Model.getThermostat().getSoftwareRevision());
	}

	/**
	 * Needs a current thermostat, since equals is called on it. When the last-connected thermostat
	 * has expired to null, equals(null) is false, so the result rests only on the reuse checks.
	 * getShouldReuseSettings always returns false, so only schedule and vacation reuse can make
	 * this true.
	 */
	public static boolean hasReusableFields() {
		Thermostat currentlyConnectedThermostat = Eco2Model.getThermostat();
		Thermostat lastConnectedThermostat = Eco2Model.getLastConnectedThermostat();
		return !currentlyConnectedThermostat.equals(lastConnectedThermostat) && (Eco2Model.getShouldReuseSchedule() || Eco2Model.getShouldReuseVacation() || Eco2Model.getShouldReuseSettings());
	}

	public interface ThermostatUpdateListener {
		void thermostatUpdated();
	}

	/**
	 * Shared alert list. It is cleared by initialize, connect and disconnect.
	 */
	private static final AlertQueue alerts = new AlertQueue();

	private static Thermostat thermostat = null;

	/**
	 * Set only in disconnect, and only for an initialized BLE thermostat. It is read through
	 * getLastConnectedThermostat, which hides it once the ten-minute window has passed.
	 */
	private static Thermostat lastConnected = null;
	private static Date lastConnectedDate = null;
	private static Date lastScheduleWrittenDate = null;
	private static Date lastVacationWrittenDate = null;
	private static Date lastSettingsWrittenDate = null;
	private static boolean lastVacationWrittenWasUpdate = false;

	/**
	 * 10 * 60 * 1000 = 600000 ms, which is ten minutes. This one window applies to the
	 * last-connected date and to the schedule and vacation write dates.
	 */
	private static final int SETTINGS_TRANSFER_TIMESLOT = 10 * 60 * 1000;

	/**
	 * Set true by connect and false by expectDisconnect. disconnect logs its negation as
	 * "Expected".
	 */
	private static boolean shouldBeConnected = false;
	/**
	 * Created lazily by addThermostatUpdateListener. While it is null, notify and remove return at
	 * once.
	 */
	private static Set<ThermostatUpdateListener> listeners;

	/**
	 * Bound to the main looper, so the idle-timeout runnable and the delayed BLE disconnect both
	 * run on the UI thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	// Timestamp when the current thermostat was connected with Demo Mode
	private static long connectedDateInMilis = 0;

	// 2 minutes in milliseconds.
	private final static long IDLE_TIME_BEFORE_DISCONNECT = 2 * 60 * 1000;

	/**
	 * This runs on the main thread two minutes after the last timer restart. It ends the
	 * connection as an expected one and returns the UI to the start screen.
	 */
	private static final Runnable idleDisconnectRunnable = new Runnable() {
		@Override
		public void run() {
			EcoLog.d(TAG, "idleDisconnectRunnable.run()!");
			// expectedDisconnect clears shouldBeConnected before disconnecting, so this timeout is
			// logged as an expected disconnect.
			Eco2Model.expectedDisconnect();
			// Send an Intent to MainActivity to take us back to the start screen.
			Intent idleBackToMainActivity = MainActivity.getReturnToMainIntent(Eco2Application.getAppContext());
			idleBackToMainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			idleBackToMainActivity.putExtra(MainScreenController.EXTRA_TYPE, MainScreenController.EXTRA_TYPE_IDLE_DISCONNECT);

			Eco2Application.getAppContext().startActivity(idleBackToMainActivity);
		}
	};

	private static String cachedThermostatName = null;


	public static Thermostat getThermostat() {
		return thermostat;
	}

	/**
	 * The last-connected thermostat is returned only while less than 600000 ms have passed since
	 * it was disconnected. For example, it is returned 599999 ms later and null at 600000 ms or
	 * after.
	 */
	public static Thermostat getLastConnectedThermostat() {
		if (lastConnectedDate == null) {
			return null;
		}
		Date now = new Date();
		long timeDiff = now.getTime() - lastConnectedDate.getTime();
		if (timeDiff < SETTINGS_TRANSFER_TIMESLOT) {
			return lastConnected;
		}
		return null;
	}

	/**
	 * Resets the static fields to their starting values. The listener set is emptied but kept,
	 * while cachedThermostatName and any callbacks already posted on mainHandler are left as they
	 * are.
	 */
	public static void initialize() {
		alerts.clear();
		HACK_newFirmwareVersion = "";
		brickedThermostat = null;
		thermostat = null;
		lastConnected = null;
		lastConnectedDate = null;
		lastScheduleWrittenDate = null;
		lastVacationWrittenDate = null;
		lastSettingsWrittenDate = null;
		lastVacationWrittenWasUpdate = false;
		firmwareUpdater = null;
		updatedThermostat = null;
		connectedDateInMilis = 0;

		shouldBeConnected = false;
		if (listeners != null) {
			listeners.clear();
		}
	}

	public static void connect(Thermostat thermostat) {
		Log.i(TAG, "Connect called with thermostat '" + thermostat + "'");
		Eco2Model.getAlerts().clear();

		// An old thermostat is dropped through expectedDisconnect, so its disconnect counts as
		// expected. Reconnecting the same thermostat only logs an error and still goes through a
		// full disconnect and reconnect.
		if (Eco2Model.thermostat != null) {
			Log.i(TAG, "Disconnecting from previous thermostat" + Eco2Model.thermostat);
			
			if(Eco2Model.thermostat.equals(thermostat)){ 
				Log.e(TAG, "connect: attempting to connect to already connected thermostat");
			}
			
			expectedDisconnect();
		}

		if (thermostat instanceof BLEThermostat) {
			// The result is only logged. The thermostat is stored below even when the BLE connect
			// fails, so isThermostatFound becomes true either way.
			boolean ok = ((BLEThermostat)thermostat).connect();
			Log.i(TAG, "Could connect to " + thermostat + ": " + ok);
		} else if( thermostat instanceof VirtualThermostat ) {
			// A demo thermostat re-applies its own current error flags and records the connect
			// time, which disconnect uses to report how long the demo lasted.
			thermostat.setErrorFlags(thermostat.getErrorFlags());
			connectedDateInMilis = Calendar.getInstance().getTimeInMillis();
		}

		Eco2Model.thermostat = thermostat;
		// This is set after the previous thermostat's expectedDisconnect has cleared the flag, so
		// it ends up true for the new connection.
		shouldBeConnected = true;

		notifyThermostatUpdateListeners();
		// For a virtual thermostat startIdleTimer returns early, so demo sessions get no timeout.
		Eco2Model.restartIdleTimer();
	}

	/**
	 * Synchronized on the class. When no thermostat is set it returns at once, so a second call
	 * does nothing.
	 */
	public static synchronized void disconnect() {
		Log.i(TAG, "disconnect called with thermostat '" +
				Eco2Model.thermostat + "'. Expected=" + !shouldBeConnected);

		if (!Eco2Model.isThermostatFound()) {
			return;
		}

		// The timer is stopped first, so the idle runnable cannot fire on a thermostat that is
		// already gone.
		Eco2Model.stopIdleTimer();

		Eco2Model.getAlerts().clear();

		if (Eco2Model.thermostat != null && Eco2Model.thermostat instanceof BLEThermostat) {
			final BLEThermostat oldThermostat = (BLEThermostat) Eco2Model.thermostat;
			// Only an initialized thermostat becomes lastConnected. Stamping the date here opens
			// the ten-minute reuse window.
			if (Eco2Model.thermostat.isInitialized()) {
				lastConnected = Eco2Model.thermostat;
				lastConnectedDate = new Date();
			}

			EcoLog.d(TAG, "disconnect: disconnect scheduled in " + DISCONNECT_DELAY + "ms");
			// The thermostat is captured in a local variable because the field is set to null
			// below, before this posted runnable runs DISCONNECT_DELAY ms later.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					EcoLog.d(TAG, "disconnect#run: disconnecting...");
					oldThermostat.disconnect();
				}
			}, DISCONNECT_DELAY);
		}

		if (Eco2Model.thermostat instanceof VirtualThermostat && connectedDateInMilis > 0) {
			//Analytics
			long now = Calendar.getInstance().getTimeInMillis();
			// The long quotient widens to float for Math.round, which returns an int. For example,
			// 125400 ms gives 125 seconds.
			int diff = Math.round((now-connectedDateInMilis)/1000); //In seconds
			String timeCategory = Analytics.getTimeCategory(diff);
			
			Analytics.send(Analytics.Category.DEMO_MODE_TIME, timeCategory);
		}
		
		
		// Listeners are notified after the field is cleared, so they see no thermostat while the
		// BLE disconnect may still be pending.
		Eco2Model.thermostat = null;
		notifyThermostatUpdateListeners();
	}

	public static void expectedDisconnect() {
			Eco2Model.expectDisconnect();
			Eco2Model.disconnect();
	}

	public static boolean shouldBeConnected() {
		return shouldBeConnected;
	}

	public static void expectDisconnect() {
		shouldBeConnected = false;
	}

	public static void onPause() {
		stopFirmwareUpdate();
	}

	public static void onResume() {
	}

	/**
	 * Keeps at most one listener for each concrete class: an existing listener of the same class
	 * as l is replaced. The loop runs over a copy, so removing from the set while iterating does
	 * not throw ConcurrentModificationException.
	 */
	public static void addThermostatUpdateListener(ThermostatUpdateListener l) {
		if (listeners == null) {
			listeners = new HashSet<>();
		}

		Set<ThermostatUpdateListener> oldListeners = new HashSet<>(listeners);
		for (ThermostatUpdateListener listener : oldListeners) {
			if (listener.getClass().equals(l.getClass())) {
				listeners.remove(listener);
			}
		}

		listeners.add(l);
	}

	public static void removeThermostatUpdateListener(ThermostatUpdateListener l) {
		if (listeners == null) {
			return;
		}

		listeners.remove(l);
	}

	/**
	 * Callbacks run over a snapshot, so a listener can add or remove listeners inside
	 * thermostatUpdated without breaking the loop.
	 */
	public static void notifyThermostatUpdateListeners() {
		if (listeners == null) {
			return;
		}

		Set<ThermostatUpdateListener> old = new HashSet<>(listeners);
		for (ThermostatUpdateListener l : old) {
			if (l == null) {
				continue;
			}
			l.thermostatUpdated();
		}
	}

	public static MainCircleState getMainCircleState() {
		// getThermostatMode never returns null, because a null stored mode becomes UNKNOWN, so
		// this switch does not receive null from it. SCHEDULE is shown as AT_HOME.
		switch (Eco2Model.getThermostatMode()) {
			case MANUAL:
				return MainCircleState.MANUAL;
			case SCHEDULE:
				return MainCircleState.AT_HOME;
			case VACATION:
				return MainCircleState.VACATION;
			case PAUSE:
				return MainCircleState.PAUSE;
			default:
			case UNKNOWN:
				return MainCircleState.UNKNOWN;
		}
	}

	/**
	 * The checks go in order. No authorized connection gives UNKNOWN. A vacation in progress right
	 * now gives VACATION, whatever the stored mode is. Otherwise the stored mode is returned, or
	 * UNKNOWN when it is null.
	 */
	public static Mode getThermostatMode() {
		if (!Eco2Model.isConnectedAndAuthorized()) {
			return Mode.UNKNOWN;
		}

		if (Eco2Model.isInPlannedVacation()) {
			return Mode.VACATION;
		}

		if (Eco2Model.getThermostat().getMode() == null) {
			EcoLog.e(TAG, "getThermostatMode: thermostat.getMode() == null");
		}

		return Eco2Model.getThermostat().getMode() != null ? Eco2Model.getThermostat().getMode() : Mode.UNKNOWN;
	}

	public static void setThermostatMode(Mode mode) {
		if (Eco2Model.isConnectedAndAuthorized()) {
			Eco2Model.getThermostat().setMode(mode);
		}
		// Listeners are notified even when the mode was not written because no authorized
		// thermostat is connected.
		notifyThermostatUpdateListeners();
	}

	public static boolean isVacationPlanned(Thermostat therm) {
		Date start = therm.getVacationStart();
		Date end = therm.getVacationEnd();

		// A vacation counts as planned when both dates are set, differ and the end is still in the
		// future. The start may already be past, so a vacation in progress counts too. Equal start
		// and end mean no vacation.
		return start != null && end != null && start.getTime() != end.getTime() && new Date().getTime() < end.getTime();
	}

	public static boolean isVacationPlanned() {
		if (!Eco2Model.isConnectedAndAuthorized()) {
			return false;
		}
		return isVacationPlanned(Eco2Model.getThermostat());
	}

	public static boolean isThermostatFound() {
		return thermostat != null;
	}

	public static boolean isConnected() {
		// The connection checks build on each other: found means a thermostat object is held,
		// connected means its link is up, and authorized also needs isInitialized.
		return Eco2Model.isThermostatFound() && Eco2Model.getThermostat().isConnected();
	}

	public static boolean isConnectedAndAuthorized() {
		return Eco2Model.isConnected() && Eco2Model.getThermostat().isInitialized();
	}


	public static String getFormattedVacationTemperature() {
		// Returns "?" when there is no authorized connection or the temperature is 0 or below.
		// Otherwise it formats with exactly one fraction digit in the default locale, so 17 gives
		// "17.0", or "17,0" in locales that use a comma.
		if (!Eco2Model.isConnectedAndAuthorized() || Eco2Model.getThermostat().getVacationTemperature() <= 0) {
			return "?";
		}

		NumberFormat formatter = DecimalFormat.getNumberInstance();
		formatter.setMaximumFractionDigits(1);
		formatter.setMinimumFractionDigits(1);
		return formatter.format(Eco2Model.getThermostat().getVacationTemperature());
	}

	public static int getAlertCount() {
		if (!Eco2Model.hasAlerts()) {
			return 0;
		}

		return Eco2Model.getAlerts().size();
	}

	public static boolean hasAlerts() {
		return !Eco2Model.getAlerts().isEmpty();
	}

	public static AlertQueue getAlerts() {
		return alerts;
	}

	/**
	 * Returns a byte array representing, possibly, 96 dots.
	 *
	 * @return A byte array representing active dot states.
	 */
	public static byte[] getActiveDotStates() {
		// The day is split into 96 slots of 15 units each. For example, start 390 with duration 60
		// gives start slot 26 and end slot 4 + 26 = 30, and slots 26 to 30 are all set. The end
		// slot is inclusive and capped at 95. With no connection, all slots stay 0.
		byte[] dotStates = new byte[96];

		if (!Eco2Model.isConnected()) {
			return dotStates;
		}

		List<ActiveInterval> todaysActiveIntervals = Eco2Model.getActiveIntervalsToday();

		for (ActiveInterval interval : todaysActiveIntervals) {
			int start = interval.start / 15; // 0-95.
			int total = (interval.duration / 15) + start;

			if (total >= 96) {
				total = 95;
			}
			for (int i = start; i <= total; ++i) {
				dotStates[i] = 1;
			}
		}
		return dotStates;
	}

	/**
	 * Produces up to three intervals from the schedule's periods, in period order. A period whose
	 * end is not after its start is skipped. The list is empty when there is no authorized
	 * connection or the schedule is null.
	 */
	public static List<ActiveInterval> getActiveIntervals(WeekdaySchedule schedule) {
		List<ActiveInterval> outList = new ArrayList<>();

		if (Eco2Model.isConnectedAndAuthorized() && schedule != null) {

			int earlyStart = schedule.getFirstPeriodStart();
			int earlyDuration = schedule.getFirstPeriodEnd() - earlyStart;
			if (earlyDuration > 0) {
				outList.add(new ActiveInterval(earlyStart, earlyDuration));
			}
			int midStart = schedule.getSecondPeriodStart();
			int midDuration = schedule.getSecondPeriodEnd() - midStart;
			if (midDuration > 0) {
				outList.add(new ActiveInterval(midStart, midDuration));
			}
			int lateStart = schedule.getThirdPeriodStart();
			int lateDuration = schedule.getThirdPeriodEnd() - lateStart;
			if (lateDuration > 0) {
				outList.add(new ActiveInterval(lateStart, lateDuration));
			}
		}
		return outList;
	}

	public static List<ActiveInterval> getActiveIntervalsToday() {
		// Needs a current thermostat, because getDaySchedule is called on it before
		// getActiveIntervals checks the connection.
		return getActiveIntervals(Eco2Model.getThermostat().getDaySchedule(getTodaysWeekday()));
	}

	public static WeekdayIndex getTodaysWeekday() {
		Calendar calendar = Calendar.getInstance();
		// The instant comes from the thermostat clock, and then the zone is set. Calendar keeps
		// the instant and works out the weekday in the new zone. DAY_OF_WEEK runs from 1 (Sunday)
		// to 7, so subtracting one gives 0 to 6.
		calendar.setTimeInMillis(getThermostatTimeInMillis());
		calendar.setTimeZone(getThermostatTimezone());
		return WeekdayIndex.fromInt(calendar.get(Calendar.DAY_OF_WEEK)-1);
	}
	
	public static Date getVacationStart() {
		// Only a connection is required here, whereas getVacationEnd also needs isInitialized.
		if (!Eco2Model.isConnected()) {
			return null;
		}

		return Eco2Model.getThermostat().getVacationStart();
	}

	public static Date getVacationEnd() {
		if (!Eco2Model.isConnectedAndAuthorized()) {
			return null;
		}

		return Eco2Model.getThermostat().getVacationEnd();
	}

	public static String getThermostatName() {
		if (!Eco2Model.isConnectedAndAuthorized()) {
			return null;
		}

		return Eco2Model.getThermostat().getName();
	}

	public static WeekdaySchedule getThermostatSchedule(WeekdayIndex index) {
		if (!Eco2Model.isConnectedAndAuthorized()) {
			// Without an authorized connection an empty WeekdaySchedule is returned, so callers
			// get an object rather than null.
			return new WeekdaySchedule();
		}

		return Eco2Model.getThermostat().getDaySchedule(index);
	}

	public static void setThermostatSchedule(WeekdayIndex day, List<ActiveInterval> intervalUserSchedule) {
		if (!Eco2Model.isConnectedAndAuthorized()) {
			return;
		}

		// Sort the intervals...
		List<ActiveInterval> intervalSchedule = new ArrayList<>(intervalUserSchedule);
		Collections.sort(intervalSchedule, new Comparator<ActiveInterval>() {
			@Override
			public int compare(ActiveInterval activeInterval, ActiveInterval activeInterval2) {
				return activeInterval.start - activeInterval2.start;
			}
		});

		// Our "max" is 3.
		WeekdaySchedule schedule = new WeekdaySchedule();
		schedule.clear();

		// Only the three earliest intervals are kept; any further ones are dropped. Each period
		// ends at start plus duration.
		for (int i = 0; i < intervalSchedule.size() && i < 3; ++i) {
			ActiveInterval currInterval = intervalSchedule.get(i);
		
			if (i == 0) {
				schedule.setFirstPeriod(currInterval.start, currInterval.start +currInterval.duration);
			}
			if (i == 1)  {
				schedule.setSecondPeriod(currInterval.start, currInterval.start +currInterval.duration);
			}
			if (i == 2) {
				schedule.setThirdPeriod(currInterval.start, currInterval.start +currInterval.duration);
			}
		}

		// The thermostat is asked to write the schedule first, and listeners are notified after
		// that.
		Eco2Model.getThermostat().writeDaySchedule(day, schedule);
	
		Eco2Model.notifyThermostatUpdateListeners();
	}

	public static void setVacation(Date start, Date end) {
		if (!Eco2Model.isConnectedAndAuthorized()) {
			return;
		}

		Eco2Model.getThermostat().setVacation(start, end);
		Eco2Model.notifyThermostatUpdateListeners();
	}

	public static boolean isOnVacation() {
		// getThermostatMode already reports VACATION while a planned vacation is in progress, so
		// either check can make this true.
		return Eco2Model.isInPlannedVacation() || Mode.VACATION.equals(Eco2Model.getThermostatMode());
	}

	public static boolean isInPlannedVacation() {
		if (!Eco2Model.isConnectedAndAuthorized()) {
			return false;
		}

		Date start = Eco2Model.getVacationStart();
		Date end = Eco2Model.getVacationEnd();

		if (start == null || end == null) {
			return false;
		}

		Date now = new Date();
		// Both ends are exclusive, so at the exact start or end time this is false.
		return start.before(now) && end.after(now);
	}

	/**
	 * reset=true clears the date. Otherwise the current time is stamped, but only for an
	 * initialized thermostat, which must be non-null.
	 */
	public static void setLastSettingsWrittenDate(boolean reset) {
		if (reset) {
			lastSettingsWrittenDate = null;
			return;
		}

		if (Eco2Model.getThermostat().isInitialized()) {
			lastSettingsWrittenDate = new java.util.Date();
		}
	}

	public static void setLastSettingsWrittenDate() {
		setLastSettingsWrittenDate(false);
	}
	/**
	 * Always false, so stored settings are never offered for reuse, whatever
	 * lastSettingsWrittenDate holds.
	 */
	public static boolean getShouldReuseSettings() {
		return false;
	}

	/**
	 * All of these must hold: a last-connected thermostat is still within its window, a schedule
	 * was written less than ten minutes ago, and the last thermostat was in SCHEDULE mode. On top
	 * of that, the current thermostat must either be in MANUAL mode, or be in SCHEDULE mode with a
	 * full schedule that differs from the last one.
	 */
	public static boolean getShouldReuseSchedule() {
		boolean shouldReuse = false;

		Thermostat lastTherm = getLastConnectedThermostat();
		if (lastTherm != null && lastScheduleWrittenDate != null) {
			Date now = new Date();
			long timeDiff = now.getTime() - lastScheduleWrittenDate.getTime();
			if (timeDiff < SETTINGS_TRANSFER_TIMESLOT) {

				boolean modifiedSchedule = Mode.SCHEDULE.equals(getThermostat().getMode()) &&
						!getThermostat().compareSchedule(getLastConnectedThermostat().getFullSchedule());

				shouldReuse = Mode.SCHEDULE.equals(getLastConnectedThermostat().getMode()) &&
						(modifiedSchedule || Mode.MANUAL.equals(getThermostat().getMode()));
			}
		}

		return shouldReuse;
	}

	/**
	 * The same rule as setLastSettingsWrittenDate, except that this date does take part in
	 * getShouldReuseSchedule.
	 */
	public static void setLastScheduleWrittenDate(boolean reset) {
		if (reset) {
			lastScheduleWrittenDate = null;
			return;
		}

		if (Eco2Model.getThermostat().isInitialized()) {
			lastScheduleWrittenDate = new java.util.Date();
		}
	}


	/**
	 * Needs a last-connected thermostat and a vacation write less than ten minutes old. Then any
	 * one of three cases is enough: the vacation was deleted, it was modified, or it was written
	 * as an update.
	 */
	public static boolean getShouldReuseVacation() {
		boolean shouldReuse = false;

		Thermostat lastTherm = Eco2Model.getLastConnectedThermostat();
		if (lastTherm != null && Eco2Model.lastVacationWrittenDate != null) {
			Date now = new Date();
			long timeDiff = now.getTime() - Eco2Model.lastVacationWrittenDate.getTime();
			if (timeDiff < SETTINGS_TRANSFER_TIMESLOT) {

				// Deleted means the last thermostat was in VACATION mode, while the current one is
				// not in VACATION mode and has no planned vacation.
				boolean vacationDeleted = Mode.VACATION.equals(Eco2Model.getLastConnectedThermostat().getMode()) && !Mode.VACATION.equals(Eco2Model.getThermostat().getMode()) && !isVacationPlanned();

				// Modified means the current thermostat is not in VACATION mode, the last one had
				// a planned vacation, and compareVacation reports a difference between them.
				boolean modifiedVacation = !Mode.VACATION.equals(Eco2Model.getThermostat().getMode()) &&
						isVacationPlanned(Eco2Model.getLastConnectedThermostat()) &&
						!Eco2Model.getThermostat().compareVacation(Eco2Model.getLastConnectedThermostat());

				// This case depends on the flag stored by setLastVacationWrittenWasUpdate, which
				// initialize resets to false.
				boolean changedOrSetVacation = isVacationPlanned(Eco2Model.getLastConnectedThermostat()) &&
						Mode.VACATION.equals(Eco2Model.getThermostat().getMode()) &&
						lastVacationWrittenWasUpdate;

				shouldReuse = vacationDeleted || modifiedVacation || changedOrSetVacation;
			}
		}

		return shouldReuse;
	}

	public static void setLastVacationWrittenWasUpdate(boolean lastVacationWrittenWasUpdate) {
		Eco2Model.lastVacationWrittenWasUpdate = lastVacationWrittenWasUpdate;
	}

	public static void setLastVacationWrittenDate(boolean reset) {
		if (reset) {
			lastVacationWrittenDate = null;
			return;
		}

		if (Eco2Model.getThermostat().isInitialized()) {
			lastVacationWrittenDate = new java.util.Date();
		}
	}

	public static void setLastVacationWrittenDate() {
		setLastVacationWrittenDate(false);
	}

	public static String getCachedThermostatName() {
		return cachedThermostatName;
	}

	public static void setCachedThermostatName(String thermostatName) {
		cachedThermostatName = thermostatName;
	}

	/**
	 * Normalizes the temperatures: min is at least 5, max is at least min, set point and at-home
	 * are clamped to [min, max], away to [min, at-home], and vacation to [5, 28]. For example, min
	 * 7, max 26, at-home 28 and away 27 become 7, 26, 26 and 26.
	 */
	public static void updateAllTemperatures() {
		Thermostat thermostat = getThermostat();
		if (thermostat == null) {
			return;
		}
		
		final double userSelectedMin = Math.max(5.0F, thermostat.getMin());
		final double userSelectedMax = Math.max(userSelectedMin, thermostat.getMax());
		
		thermostat.setMin((float)userSelectedMin);
		thermostat.setMax((float)userSelectedMax);

		//All other temperatures will have to adapt.
		
		//The min <= AtHome <= max
		thermostat.setSetPointTemperature((float) clamp(thermostat.getSetPointTemperature(), userSelectedMin, userSelectedMax));
		double atHome = clamp(thermostat.getAtHomeTemperature(), userSelectedMin, userSelectedMax);
		thermostat.setAtHomeTemperature((float) atHome);
		//min <= Away <= AtHome
		thermostat.setAwayTemperature((float) clamp(thermostat.getAwayTemperature(), userSelectedMin, atHome));
		//5 <= vacation <= 28
		thermostat.setVacationTemperature((float) clamp(thermostat.getVacationTemperature(), 5.0, 28.0));
	}

	/**
	 * When min is greater than max, the first branch wins: 10 clamped to [12, 8] gives 12.
	 */
	private static double clamp(double num, double min, double max) {
		if (num < min) {
			return min;
		} else if (num > max) {
			return max;
		}
		return num;
	}

	public static boolean isInDemoMode() {
		return thermostat != null && thermostat instanceof VirtualThermostat;
	}

    /**
	 * Restarts the idle timer.
	 */
	public static void restartIdleTimer() {
		// Any pending timeout is removed first, so at most one idle runnable is ever queued. With
		// no thermostat the timer stays off.
		Eco2Model.stopIdleTimer();

		if (!isThermostatFound()) {
			return;
		}

		Eco2Model.startIdleTimer();
	}

	/**
	 * Completely stops the idle timer.
	 */
	public static void stopIdleTimer() {
		EcoLog.v(TAG, "stopIdleTimer() called");
		mainHandler.removeCallbacks(idleDisconnectRunnable);
	}

	/**
	 * Starts the idle timer, unless a demo thermostat is connected.
	 */
	private static void startIdleTimer() {
		if( Eco2Model.isThermostatFound() && Eco2Model.getThermostat() instanceof VirtualThermostat) {
			return;
		}

		EcoLog.v(TAG, "startIdleTimer() called");
		mainHandler.postDelayed(idleDisconnectRunnable, IDLE_TIME_BEFORE_DISCONNECT);
	}


	/**
	 * Keys in the private SharedPreferences file named after TAG. A stored empty string means the
	 * value is absent.
	 */
	private static final String PREFS_UPDATING_THERMOSTAT = "UpdatingThermostat";
	private static final String PREFS_UPDATED_THERMOSTAT_CONFIGURATION = "UpdatedThermostatConfiguration";

	/**
	 * This starts a firmware update.
	 * @param context The context to use when creating the Firmwareupdater.
	 * @param thermostat The thermostat we are upgrading.
	 * @param bin The firmware passed on to the FirmwareUpdater.
	 * @param progressListener A listener identifying the progress of the firmare update. Target is interface FirmwareUpdater.ProgressListener
	 */
	public static void startFirmwareUpdate(Context context, BLEThermostat thermostat, String bin,
	                                       FirmwareUpdater.ProgressListener progressListener) {
		EcoLog.d(TAG, "startFirmwareUpdate. Has Updating Thermostat: " + hasUpdatingThermostat() );

		// A running updater is cancelled and replaced, so only one FirmwareUpdater exists at a
		// time.
		if (firmwareUpdater != null) {
			firmwareUpdater.cancel();
			firmwareUpdater = null;
		}
		// When the thermostat has no BluetoothDevice, one is looked up from its MAC address
		// through the default adapter.
		if ( thermostat.getDevice() == null ) {
			thermostat.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(thermostat.getMacAddress()));
		}
		saveUpdatingThermostat(thermostat);

		// In both branches the configuration is saved only when the thermostat's current time is
		// non-null. When it is null, any saved configuration stays, even one belonging to another
		// thermostat.
		ThermostatConfiguration keepConfiguration = getUpdatedThermostatConfiguration();

		if (keepConfiguration != null && keepConfiguration.getMacAddress().equals(thermostat.getMacAddress())) {
			// The saved configuration belongs to this thermostat; only overwrite it
			// when the thermostat's current time is known.
			if (thermostat.getCurrentTime() != null) {
				saveUpdatedThermostatConfiguration(thermostat);
			}
		} else if (thermostat.getCurrentTime() != null) {
			saveUpdatedThermostatConfiguration(thermostat);
		}

		firmwareUpdater = new FirmwareUpdater(
				context,
				thermostat.getDevice(),
				bin
		);
		firmwareUpdater.setProgressListener(progressListener);

		// The updater is built and given the listener here. updatedThermostat stays null until
		// completedFirmwareUpdate sets it.
		updatedThermostat = null;
	}

	/**
	 * Clears the in-memory updated thermostat and both stored entries. Any FirmwareUpdater object
	 * is left running; only stopFirmwareUpdate cancels it.
	 */
	public static void cancelFirmwareUpdate() {
		updatedThermostat = null;
		clearUpdatedThermostatConfiguration();
		clearUpdatingThermostat();
	}

	public static void clearUpdatedThermostat() {
		updatedThermostat = null;
		clearUpdatedThermostatConfiguration();
	}

	public static void completedFirmwareUpdate() {
		// The stored entry is read before it is cleared. When BLEService does not know the
		// thermostat, the updated thermostat and its saved configuration are dropped as well.
		updatedThermostat = getUpdatingThermostat();
		clearUpdatingThermostat();
		if (!BLEService.getInstance().isThermostatKnown(updatedThermostat)) {
			clearUpdatedThermostat();
		}
	}

	public static BLEThermostat getUpdatedThermostat() {
		return updatedThermostat;
	}

	public static ThermostatConfiguration getUpdatedThermostatConfiguration() {
		SharedPreferences prefs = Eco2Application.getAppContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
		// With excludeFieldsWithoutExposeAnnotation, only fields marked @Expose are read back. An
		// empty string, written by the clear methods, is returned as null.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		String json = prefs.getString(PREFS_UPDATED_THERMOSTAT_CONFIGURATION, "");
		if (json.isEmpty()) {
			return null;
		}
		return gson.fromJson(json, ThermostatConfiguration.class);
	}

	public static BLEThermostat getUpdatingThermostat() {
		SharedPreferences prefs = Eco2Application.getAppContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		String json = prefs.getString(PREFS_UPDATING_THERMOSTAT, "");
		if (json.isEmpty()) {
			return null;
		}
		BLEThermostat updatingThermostat = gson.fromJson(json, BLEThermostat.class);
		if (updatingThermostat != null) {
			// The device is looked up again from the MAC address, so the returned thermostat
			// always has a device set.
			updatingThermostat.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(updatingThermostat.getMacAddress()));
			return updatingThermostat;
		}
		return null;
	}

	public static boolean hasUpdatingThermostat() {
		SharedPreferences prefs = Eco2Application.getAppContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
		// Checks for a non-empty stored string, without deserializing it.
		return !prefs.getString(PREFS_UPDATING_THERMOSTAT, "").isEmpty();
	}

	/**
	 * Returns the thermostat time in milliseconds if the thermostat is connected and authorized,
	 * otherwise Long.MIN_VALUE. Falls back to the device time when the thermostat time is unknown.
	 *
	 * @return The thermostat time in milliseconds.
	 */
	private static long getThermostatTimeInMillis() {
		if (!isConnectedAndAuthorized()) {
			return Long.MIN_VALUE;
		}

		Date currentTime = getThermostat().getCurrentTime();
		// A null thermostat time counts as 0. A BLE thermostat then falls back to the phone clock
		// when its time is 0 or below, and a virtual thermostat always uses the phone clock.
		long currentTimeInMillis = currentTime == null ? 0 : currentTime.getTime();

		if (getThermostat() instanceof BLEThermostat) {
			if (currentTimeInMillis <= 0) {
				currentTimeInMillis = new Date().getTime();
			}
		} else {
			currentTimeInMillis = new Date().getTime();
		}

		return currentTimeInMillis;
	}

	/**
	 * Returns the device's default time zone.
	 *
	 * @return The time zone used for the thermostat.
	 */
	private static TimeZone getThermostatTimezone() {
		return TimeZone.getDefault();
	}

	private static void saveUpdatingThermostat(BLEThermostat thermostat) {
		SharedPreferences prefs = Eco2Application.getAppContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		editor.putString(PREFS_UPDATING_THERMOSTAT, gson.toJson(thermostat));
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// later reads in this process already see the new value.
		editor.apply();
	}

	private static void clearUpdatingThermostat() {
		SharedPreferences prefs = Eco2Application.getAppContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The key is set to an empty string rather than removed; every reader treats the empty
		// string as absent.
		editor.putString(PREFS_UPDATING_THERMOSTAT, "");
		editor.apply();
	}

	private static void saveUpdatedThermostatConfiguration(BLEThermostat thermostat) {
		SharedPreferences prefs = Eco2Application.getAppContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		editor.putString(PREFS_UPDATED_THERMOSTAT_CONFIGURATION, gson.toJson(new ThermostatConfiguration(thermostat)));
		editor.apply();
	}

	private static void clearUpdatedThermostatConfiguration() {
		SharedPreferences prefs = Eco2Application.getAppContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_UPDATED_THERMOSTAT_CONFIGURATION, "");
		editor.apply();
	}

	/**
	 * Does nothing if no update was started. The stored updating thermostat is not cleared here,
	 * so hasUpdatingThermostat stays true after the cancel.
	 */
	private static void stopFirmwareUpdate() {
		if (firmwareUpdater != null) {
			firmwareUpdater.setProgressListener(null);
			firmwareUpdater.cancel();
			BLEThermostat updatingThermostat = getUpdatingThermostat();
			if (updatingThermostat != null) {
				// The updating thermostat is disconnected, and then the model's own thermostat is
				// dropped as an expected disconnect.
				updatingThermostat.disconnect();
				Eco2Model.expectedDisconnect();
			}
			firmwareUpdater = null;
		}
	}
}
