package com.obronex.eco2.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.model.thermostat.properties.Mode;

import org.junit.Test;

/** Schedule and manual from the circle and the right pane; pause, its banner and leaving it. */
public class DemoModesTest extends DemoBase {

  @Test
  public void switchingModesAndLeavingPause() {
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
    main.get().onBackPressed();

    // The thermostat is paused on the device; the app reads it on its next update.
    demo.setReturnMode(Mode.SCHEDULE);
    demo.setMode(Mode.PAUSE);
    Eco2Model.notifyThermostatUpdateListeners();
    Phone.idle(3000);
    View banner = main.get().findViewById(R.id.mainscreen_alert_banner_frame);
    assertEquals(View.VISIBLE, banner.getVisibility());
    assertEquals(main.get().getString(R.string.alerts_pause_enabled_title), text(main.get(), R.id.alert_heading));
    shot(main.get(), "pause_banner");
    click(main.get(), R.id.mainscreen_alert_banner_frame);
    Dialog leave = overlay();
    shot(leave, "leave_pause");
    clickIn(leave, R.id.yes);
    assertEquals(Mode.SCHEDULE, demo.getMode());
    assertNull(overlay());
  }
}
