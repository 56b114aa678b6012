/*
 * Tests two ways out of the demo that DemoBase started. The first opens the device list from the
 * system name, expects the first row to carry the end-demo string, and clicks it. It then checks
 * that the main screen finishes, the model is disconnected and PostIntroActivity is the next
 * screen started, and starts that screen for a screenshot. The second goes through Settings > Help
 * > demo, brings the main screen back to the front, and expects demo mode to be off with the
 * not-connected name.
 */
package com.obronex.eco2.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.activities.intro.PostIntroActivity;
import com.obronex.eco2.activities.settings.SettingsActivity;
import com.obronex.eco2.application.Eco2Model;

import org.junit.Test;

/**
 * The device list offers to end the demo; that leads to the post-intro screen, disconnected.
 * Settings > Help > demo again ends it too.
 */
public class DemoEndTest extends DemoBase {

  @Test
  public void endDemoFromTheDeviceList() {
    click(main.get(), R.id.main_screen_system_name_container);
    RecyclerView list = main.get().findViewById(R.id.eco2_list);
    assertEquals(View.VISIBLE, list.getVisibility());
    View end = list.getChildAt(0);
    assertEquals(main.get().getString(R.string.main_end_demo),
        ((TextView) end.findViewById(R.id.eco2_list_item_text)).getText().toString());
    shot(main.get(), "device_list");
    end.performClick();
    Phone.idle(1000);
    assertTrue(main.get().isFinishing());
    assertFalse(Eco2Model.isConnected());
    Intent next = Phone.nextStarted();
    assertEquals(PostIntroActivity.class.getName(), next.getComponent().getClassName());
    // Pauses the main screen before the next one starts, as the system would.
    main.pause();
    shot(Phone.start(PostIntroActivity.class, next), "post_intro");
  }

  @Test
  public void helpDemoAgainLeavesTheDemo() {
    click(main.get(), R.id.activity_main_left_settings);
    SettingsActivity settings = follow(SettingsActivity.class);
    click(settings, R.id.settings_help);
    click(settings, R.id.help_demo);
    assertTrue(settings.isFinishing());
    // follow left the main screen stopped, so it goes through restart, start and resume to come
    // back to the front.
    main.restart().start().resume();
    Phone.idle(500);
    assertFalse(Eco2Model.isInDemoMode());
    assertEquals(main.get().getString(R.string.common_not_connected), text(main.get(), R.id.main_screen_system_name));
  }
}
