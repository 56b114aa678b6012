/*
 * Opens the schedule editor from the main screen and drives its day rings with touch events.
 * dragHandle turns minutes of the day into points on a circle around the view's centre, with 0 at
 * the top and time running clockwise. The first test moves Monday's first period end from 08:00 to
 * 10:00, copies it to Tuesday and stores with OK. It then drops a Wednesday edit through Back and
 * the dialog's negative button. The second test, on a larger screen, stretches an evening period
 * to 24:00, breaks it at 23:30, and sends a disconnect to the recreated editor.
 */
package com.obronex.eco2.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.activities.schedule.EditScheduleActivity;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.eco2.model.thermostat.properties.WeekdayIndex;
import com.obronex.eco2.view.EditScheduleView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A day's period dragged, copied to another day and stored with OK; an edit dropped on Back. */
public class DemoScheduleTest extends DemoBase {

  @Test
  public void dragCopyOkAndDropOnBack() {
    click(main.get(), R.id.activity_main_left_schedule);
    EditScheduleActivity edit = follow(EditScheduleActivity.class);
    // The editor's switch puts the demo in schedule mode, which the next line checks.
    click(edit, R.id.switch1);
    assertEquals(Mode.SCHEDULE, demo.getMode());
    // The week is the first child of middleView, and its first three children are taken as Monday,
    // Tuesday and Wednesday.
    ViewGroup week = (ViewGroup) ((ViewGroup) edit.findViewById(R.id.middleView)).getChildAt(0);
    EditScheduleView monday = (EditScheduleView) week.getChildAt(0);
    EditScheduleView tuesday = (EditScheduleView) week.getChildAt(1);
    EditScheduleView wednesday = (EditScheduleView) week.getChildAt(2);
    shot(edit, "schedule_week");

    tap(monday);
    shot(edit, "schedule_day");
    // 480 to 600 minutes is 08:00 to 10:00; the interval text then reads 06:00 - 10:00, so the
    // period's start stays at 06:00.
    dragHandle(monday, 480, 600);
    shot(edit, "schedule_day_dragged");
    assertEquals("06:00 - 10:00", text(edit, R.id.interval1Tv));
    // The copy button gets only an ACTION_DOWN, with no up; clicking Tuesday after it is what the
    // stored Tuesday end below checks.
    edit.findViewById(R.id.button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    Phone.idle(1500);
    tuesday.performClick();
    shot(edit, "schedule_copy");
    shadowOf(edit).clickMenuItem(R.id.action_ok);
    Phone.idle(2500);
    // Ends are stored in minutes; 600 is 10:00 on both days once OK has been chosen.
    assertEquals(600, demo.getDaySchedule(WeekdayIndex.MONDAY).getFirstPeriodEnd());
    assertEquals(600, demo.getDaySchedule(WeekdayIndex.TUESDAY).getFirstPeriodEnd());

    tap(wednesday);
    shot(edit, "schedule_back");
    dragHandle(wednesday, 480, 600);
    edit.onBackPressed();
    AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    shot(ask, "schedule_back_ask");
    ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Phone.idle(2500);
    // Wednesday keeps 480 (08:00) and its second period still starts at 960 (16:00), so the
    // dragged edit was not stored.
    assertEquals(480, demo.getDaySchedule(WeekdayIndex.WEDNESDAY).getFirstPeriodEnd());
    assertEquals(960, demo.getDaySchedule(WeekdayIndex.WEDNESDAY).getSecondPeriodStart());
  }

  /**
   * On a tablet (where the 23:30 dot is no longer within reach of the 24:00 handle), an evening
   * period stretched to 24:00 and broken at 23:30 ends there; a screen the system replaced is left alone.
   */
  @Test
  @Config(qualifiers = "w900dp-h1400dp")
  public void breakBeforeMidnightAndRecreatedScreen() {
    click(main.get(), R.id.activity_main_left_schedule);
    main.pause();
    // The editor is built from the intent the main screen started and is then recreated; first
    // keeps the replaced instance.
    ActivityController<EditScheduleActivity> screen = Robolectric.buildActivity(EditScheduleActivity.class, Phone.nextStarted()).setup();
    EditScheduleActivity first = screen.get();
    EditScheduleActivity edit = screen.recreate().get();
    click(edit, R.id.switch1);
    ViewGroup week = (ViewGroup) ((ViewGroup) edit.findViewById(R.id.middleView)).getChildAt(0);
    EditScheduleView monday = (EditScheduleView) week.getChildAt(0);
    tap(monday);
    shot(edit, "schedule_midnight");
    // 1350 to 1410 is 22:30 to 23:30, and 1439 is the last minute of the day, which the editor
    // shows as 24:00.
    dragHandle(monday, 1350, 1410);
    shot(edit, "schedule_midnight_2330");
    dragHandle(monday, 1410, 1439);
    shot(edit, "schedule_midnight_2400");
    assertEquals("16:00 - 24:00", text(edit, R.id.interval2Tv));
    // From and to are equal, so the finger goes down and up at 23:30 and the points in between do
    // not move.
    dragHandle(monday, 1410, 1410);
    shot(edit, "schedule_midnight_break");
    assertEquals("16:00 - 23:30", text(edit, R.id.interval2Tv));

    // sendBroadcastSync delivers to the registered receivers before it returns, so the asserts can
    // follow at once.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(new Intent(BLEThermostat.BROADCAST_DISCONNECT_INTENT));
    assertTrue(edit.isFinishing());
    assertFalse(first.isFinishing());
  }

  /** A finger on the ring at one time of day, moved along it to another. */
  private static void dragHandle(EditScheduleView day, int fromMinutes, int toMinutes) {
    long t = SystemClock.uptimeMillis();
    int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
    // The midpoint uses integer division: 480 and 600 give 540. toMinutes appears twice so the
    // finger is lifted where the last move ended.
    int[] minutes = {fromMinutes, (fromMinutes + toMinutes) / 2, toMinutes, toMinutes};
    float r = day.getWidth() * 0.4f;
    for (int i = 0; i < actions.length; i++) {
      // A full day of 1440 minutes is one turn; 360 minutes (06:00) gives π/2, a point r to the
      // right of the centre, and 0 gives the top because y subtracts the cosine.
      double angle = 2 * Math.PI * minutes[i] / 1440;
      float x = day.getWidth() / 2 + (float) Math.sin(angle) * r;
      float y = day.getHeight() / 2 - (float) Math.cos(angle) * r;
      // Events are 100 ms apart, all based on the same down time t.
      day.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, actions[i], x, y, 0));
    }
    Phone.idle(1500);
  }
}
