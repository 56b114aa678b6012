/*
 * Drags the main screen's set-point selector up by 80 px. The demo's set point must then rise
 * above 18.5 and the selector's middle row must show it. In the right pane, with schedule mode on,
 * dragging up raises the away and vacation temperatures and dragging down lowers the at-home one.
 * Each selector then has to show its demo value with one decimal.
 */
package com.obronex.eco2.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obronex.eco2.R;
import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.shared.view.ScrollSelectorView;

import java.util.Locale;

import org.junit.Test;

/** Scrolling the set-point selectors of the main screen and the right pane. */
public class DemoSetPointTest extends DemoBase {

  @Test
  public void scrollingChangesTheDemoTemperatures() {
    ScrollSelectorView setPoint = main.get().findViewById(R.id.set_point_selector);
    assertEquals("18.5°", shown(setPoint));
    drag(setPoint, -80);
    // The selector started at 18.5°, so a higher value shows the upward drag took effect.
    assertTrue(demo.getSetPointTemperature() > 18.5f);
    assertEquals(degrees(demo.getSetPointTemperature()), shown(setPoint));
    shot(main.get(), "set_point");

    click(main.get(), R.id.main_rooms_button);
    click(main.get(), R.id.activity_main_right_schedule_switch);
    assertEquals(Mode.SCHEDULE, demo.getMode());
    ScrollSelectorView atHome = main.get().findViewById(R.id.activity_main_right_current_temperature);
    ScrollSelectorView away = main.get().findViewById(R.id.activity_main_right_away_temperature);
    ScrollSelectorView vacation = main.get().findViewById(R.id.activity_main_right_vacation_temperature);
    // Positive dy drags down; the at-home value is then expected below its 21 start.
    drag(atHome, 80);
    drag(away, -40);
    drag(vacation, -40);
    assertTrue(demo.getAtHomeTemperature() < 21f);
    assertTrue(demo.getAwayTemperature() > 17f);
    assertTrue(demo.getVacationTemperature() > 15f);
    assertEquals(degrees(demo.getAtHomeTemperature()), shown(atHome));
    assertEquals(degrees(demo.getAwayTemperature()), shown(away));
    assertEquals(degrees(demo.getVacationTemperature()), shown(vacation));
    shot(main.get(), "rooms_pane");
  }

  private static String degrees(float value) {
    // Locale.US keeps the decimal point whatever the default locale is, so 19.0f becomes "19.0°"
    // as the selector shows it.
    return String.format(Locale.US, "%.1f°", value);
  }
}
