/*
 * Tapping the schedule circle opens an overlay whose left button turns schedule mode on. At
 * DemoBase's default clock of 07:30 the screen then reads "At home" with 21 degrees. The right
 * pane's switch then toggles to manual and back to schedule.
 */
package com.obronex.eco2.demo;

import static org.junit.Assert.assertEquals;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.model.thermostat.properties.Mode;

import org.junit.Test;

/** Schedule and manual from the circle and the right pane. */
public class DemoModesTest extends DemoBase {

  @Test
  public void switchingModes() {
    tap(main.get().findViewById(R.id.schedule_view));
    clickIn(overlay(), R.id.main_overlay_left_btn);
    assertEquals(Mode.SCHEDULE, demo.getMode());
    Phone.idle(3000);
    assertEquals("At home", text(main.get(), R.id.schedule_centerframe_title));
    assertEquals(21f, demo.getCurrentTemperature(), 0);
    shot(main.get(), "schedule_at_home");

    click(main.get(), R.id.main_rooms_button);
    click(main.get(), R.id.activity_main_right_schedule_switch);
    assertEquals(Mode.MANUAL, demo.getMode());
    assertEquals("Manual", text(main.get(), R.id.activity_main_right_current_text));
    click(main.get(), R.id.activity_main_right_schedule_switch);
    assertEquals(Mode.SCHEDULE, demo.getMode());
  }
}
