/*
 * Runs DemoBase's startup with the phone clock at 03:30, turns schedule mode on with the right
 * pane's switch, and comes back with Back. Schedule mode must then show the asleep title and 17.0°
 * on the set point. DemoIntervalEndTest reruns the test at 22:30.
 */
package com.obronex.eco2.demo;

import static org.junit.Assert.assertEquals;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.shared.view.ScrollSelectorView;

import org.junit.Test;

/** At 03:30 the demo's schedule has nobody at home: schedule mode shows asleep at the away temperature. */
public class DemoAwayClockTest extends DemoBase {

  @Override
  protected int clockHour() {
    // DemoBase adds 30 minutes to this hour, so 3 gives a clock of 03:30.
    return 3;
  }

  @Test
  public void scheduleByTheClockIsAway() {
    click(main.get(), R.id.main_rooms_button);
    click(main.get(), R.id.activity_main_right_schedule_switch);
    main.get().onBackPressed();
    Phone.idle(3000);
    assertEquals(Mode.SCHEDULE, demo.getMode());
    assertEquals("Asleep", text(main.get(), R.id.schedule_centerframe_title));
    assertEquals("17.0°", shown((ScrollSelectorView) main.get().findViewById(R.id.set_point_selector)));
    shot(main.get(), "schedule_asleep");
  }
}
