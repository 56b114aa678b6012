package com.obronex.eco2.application;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs on a named daemon thread, so the timer does not keep the process alive.
 */
public class RepeatedUpdateTimer extends Timer {
    /**
     * A TimerTask can be scheduled only once, so a second call to updateEveryXMinutes on the same
     * instance throws IllegalStateException.
     */
    private final TimerTask timerTask;

    public RepeatedUpdateTimer() {
        super("RepeatedUpdateTimer", true);
        this.timerTask = new RepeatedUpdateTask();
    }

    /**
     * Schedules {@link Eco2Model#notifyThermostatUpdateListeners()} at the start of the next
     * interval of the given length within the day, then repeatedly once per interval.
     */
    public void updateEveryXMinutes(int minutes)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Zero seconds and milliseconds so the first run lands exactly on a minute boundary.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Get the number of milliseconds passed today in the interval given
        int minutesOfTheDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 +
                calendar.get(Calendar.MINUTE);
        // minutes must be positive, since zero makes this modulo throw. Example: at 10:07 with
        // minutes = 15, 607 % 15 = 7, so the clock goes back to 10:00 and then forward to 10:15.
        long millisIntoInterval = TimeUnit.MINUTES.toMillis(minutesOfTheDay) %
                TimeUnit.MINUTES.toMillis(minutes);
        // Go back to the beginning of the interval
        calendar.add(Calendar.MILLISECOND, (int) -(millisIntoInterval));
        // Then forward to the beginning of the next interval
        calendar.add(Calendar.MILLISECOND, (int) TimeUnit.MINUTES.toMillis(minutes));

        // Fixed rate: if runs are delayed, missed executions are run in quick succession to keep
        // the schedule.
        this.scheduleAtFixedRate(timerTask, calendar.getTime(),
                TimeUnit.MINUTES.toMillis(minutes));
    }

    private static class RepeatedUpdateTask extends TimerTask {
        @Override
        public void run() {
            Eco2Model.notifyThermostatUpdateListeners();
        }
    }
}
