package com.obronex.eco2.demo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.activities.settings.SettingsActivity;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.model.thermostat.BufferedThermostat;
import com.obronex.eco2.model.thermostat.VirtualThermostat;
import com.obronex.shared.view.ScrollSelectorView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The demo started the user's way (Settings, Help, demo, back on the main screen), on a phone whose
 * clock reads half past {@link #clockHour()} (07:30: at home by the demo's schedule, every day).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = DemoBase.PlatformBack.class)
public abstract class DemoBase {

  private final TimeZone zone = TimeZone.getDefault();
  protected ActivityController<MainActivity> main;
  protected BufferedThermostat demo;

  /** Back as the platform does it (Robolectric's own Activity.onBackPressed only finishes): the
   *  screen's fragment back stack is popped first. */
  @Implements(Activity.class)
  public static class PlatformBack extends ShadowActivity {
    @RealObject private Activity screen;

    @Implementation
    @Override
    protected void onBackPressed() {
      if (!screen.getFragmentManager().isStateSaved() && screen.getFragmentManager().popBackStackImmediate()) {
        return;
      }
      screen.finish();
    }
  }

  protected int clockHour() {
    return 7;
  }

  @Before
  public void startDemo() {
    Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    int minutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
    int offset = Math.floorMod(clockHour() * 60 + 30 - minutes + 720, 1440) - 720;
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
        Math.abs(offset) / 60, Math.abs(offset) % 60)));
    Phone.ready();
    ActivityController<SettingsActivity> help = Robolectric.buildActivity(SettingsActivity.class).setup();
    click(help.get(), R.id.settings_help);
    click(help.get(), R.id.help_demo);
    assertTrue(help.get().isFinishing());
    help.pause();
    main = Robolectric.buildActivity(MainActivity.class, MainActivity.getReturnToMainIntent(help.get())).setup();
    help.stop().destroy();
    Phone.idle(3000);
    assertTrue(Eco2Model.getThermostat() instanceof VirtualThermostat);
    demo = (BufferedThermostat) Eco2Model.getThermostat();
    // The demo greets with the run-schedule overlay; "no" keeps the demo's manual mode.
    clickIn(overlay(), R.id.main_overlay_right_btn);
  }

  @After
  public void restoreClock() {
    TimeZone.setDefault(zone);
  }

  /** The screen the main screen just asked for, started over it as the system would. */
  protected <T extends Activity> T follow(Class<T> screen) {
    main.pause();
    T next = Robolectric.buildActivity(screen, Phone.nextStarted()).setup().get();
    main.stop();
    return next;
  }

  /** The overlay dialog the main screen shows, or null. */
  protected Dialog overlay() {
    return Phone.dialog(main.get());
  }

  protected static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    Phone.idle(2500);
  }

  protected static void clickIn(Dialog dialog, int id) {
    dialog.findViewById(id).performClick();
    Phone.idle(1000);
  }

  /** A finger tap in the middle of the view. */
  protected static void tap(View view) {
    long t = SystemClock.uptimeMillis();
    float x = view.getWidth() / 2f;
    float y = view.getHeight() / 2f;
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    Phone.idle(1000);
  }

  /** A slow finger drag over the view, dy pixels (negative = up), then time for the app to settle. */
  protected static void drag(View view, int dy) {
    long t = SystemClock.uptimeMillis();
    float x = view.getWidth() / 2f;
    float y = view.getHeight() / 2f;
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    for (int i = 1; i <= 4; i++) {
      view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 4f, 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y + dy, 0));
    Phone.idle(1500);
  }

  /** The text of the row a ScrollSelectorView shows in its middle. */
  protected static String shown(ScrollSelectorView selector) {
    int position = selector.getSelectedPosition();
    View row = selector.getChildAt(position - selector.getFirstVisiblePosition());
    return ((TextView) row).getText().toString();
  }

  protected static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  protected static void shot(Activity activity, String name) {
    Phone.screenshot(activity, "demo_" + name);
  }

  protected static void shot(Dialog dialog, String name) {
    Phone.screenshot(dialog, "demo_" + name);
  }
}
