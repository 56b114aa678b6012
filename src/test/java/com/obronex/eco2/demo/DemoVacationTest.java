/*
 * Drives the demo's main screen through the vacation overlay with DemoBase's helpers and checks
 * the demo model after each step. A vacation is started now and ended, then one is planned on a
 * later calendar day with a leave time, which shows a badge until the plan is deleted. The steps
 * run in one test because each one relies on the state the last one left.
 */
package com.obronex.eco2.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;

import com.obronex.eco2.R;
import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.shared.view.ScrollSelectorView;
import com.squareup.timessquare.CalendarCellView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/** A vacation now and ended; one planned in the calendar overlay, its badge, and deleted. */
public class DemoVacationTest extends DemoBase {

  @Test
  public void vacationNowPlannedAndDeleted() {
    click(main.get(), R.id.activity_main_left_vacation);
    shot(main.get(), "vacation_overlay");
    // The overlay's left button starts the vacation at once; with one running, the same button
    // ends it and the mode returns to MANUAL.
    click(main.get(), R.id.main_overlay_left_btn);
    assertEquals(Mode.VACATION, demo.getMode());
    shot(main.get(), "vacation_now");
    click(main.get(), R.id.activity_main_left_vacation);
    click(main.get(), R.id.main_overlay_left_btn);
    assertEquals(Mode.MANUAL, demo.getMode());

    click(main.get(), R.id.activity_main_left_vacation);
    // The right button opens the calendar for planning a vacation instead.
    click(main.get(), R.id.main_overlay_right_btn);
    List<CalendarCellView> days = new ArrayList<>();
    selectable(main.get().findViewById(R.id.overlay_calendar_view), days);
    // The second and third selectable days are tapped; the first tap sets the leave day, as the
    // check on the start date below shows.
    days.get(1).performClick();
    days.get(2).performClick();
    click(main.get(), R.id.calendar_leave_time_text_wrapper);
    drag(main.get().findViewById(R.id.leave_selector), -40);
    assertEquals("1:00 PM", text(main.get(), R.id.calendar_leave_time_text));
    shot(main.get(), "vacation_plan");
    click(main.get(), R.id.main_overlay_ok);

    Calendar leave = Calendar.getInstance();
    leave.setTime(demo.getVacationStart());
    // 1:00 PM on the leave selector is hour 13 of the stored start.
    assertEquals(13, leave.get(Calendar.HOUR_OF_DAY));
    assertEquals(days.get(1).getDayOfMonthTextView().getText(), String.valueOf(leave.get(Calendar.DAY_OF_MONTH)));
    assertEquals(View.VISIBLE, main.get().findViewById(R.id.planned_vacation_badge_item).getVisibility());
    shot(main.get(), "vacation_planned");

    click(main.get(), R.id.activity_main_left_vacation);
    click(main.get(), R.id.main_overlay_left_btn);
    assertNull(demo.getVacationStart());
    // Once the plan is deleted, the badge is made INVISIBLE, not GONE.
    assertEquals(View.INVISIBLE, main.get().findViewById(R.id.planned_vacation_badge_item).getVisibility());
  }

  /**
   * Collects the selectable calendar cells depth-first in child order, so days follows the
   * calendar's layout; a selectable cell's own children are not searched.
   */
  private static void selectable(View view, List<CalendarCellView> days) {
    if (view instanceof CalendarCellView && ((CalendarCellView) view).isSelectable()) {
      days.add((CalendarCellView) view);
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        selectable(((ViewGroup) view).getChildAt(i), days);
      }
    }
  }
}
