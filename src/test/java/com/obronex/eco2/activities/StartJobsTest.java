/*
 * Drives the app's start-up screens under Robolectric through the Phone helper. Each test starts
 * the splash screen, follows every intent the app starts by checking its class and then starting
 * it, and checks what opens next or what gets stored. The rating tests seed the "apprater"
 * preferences and a known thermostat in the BLEService singleton, answer the rating dialog, then
 * read back the next prompt date and type. BLEService outlives each test, so leave has to undo the
 * scan, the listeners, the known device and the secret that a test leaves there.
 */
package com.obronex.eco2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import com.obronex.eco2.Phone;
import com.obronex.eco2.R;
import com.obronex.eco2.activities.intro.IntroActivity;
import com.obronex.eco2.activities.intro.PostIntroActivity;
import com.obronex.eco2.activities.intro.PreIntroActivity;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.activities.settings.OpenSourceFragment;
import com.obronex.eco2.activities.settings.SettingsActivity;
import com.obronex.eco2.communication.ble.BLEService;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start jobs: first pairing closed, intro and licences from Settings, app rating. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartJobsTest {

  /**
   * The one address that knownThermostat registers and leave removes again, so the two must match.
   */
  private static final String MAC = "00:11:22:33:44:55";
  /**
   * One day in milliseconds (86,400,000), used as the tolerance when assertPromptIn compares
   * dates.
   */
  private static final long DAY = 24L * 60 * 60 * 1000;

  private final Context app = RuntimeEnvironment.getApplication();

  /** BLEService outlives each test's app: its scan, listeners and known thermostat go with the test. */
  @After
  public void leave() {
    // Each step undoes one thing a test can leave in the singleton; without them a known
    // thermostat from a rating test would still be known at the next launch.
    BLEService.getInstance().stopScan();
    BLEService.getInstance().subscribers.clear();
    BLEService.getInstance().removeKnownDevice(MAC);
    BLEService.getInstance().forgetSecret(MAC);
  }

  @Test
  public void closingFirstPairingLeadsThroughIntroBackToMain() {
    final MainActivity main = launch();
    // Closing the pairing overlay on a first launch must finish the main screen and start the
    // intro chain.
    Phone.dialog(main).findViewById(R.id.pair_overlay_close).performClick();
    Phone.idle(100);
    assertTrue(main.isFinishing());

    Activity screen = main;
    // Each intro screen is started from the intent the previous one sent; its continue button must
    // finish it, and the loop then expects the next class.
    for (Class<? extends Activity> next : List.of(PreIntroActivity.class, IntroActivity.class, PostIntroActivity.class)) {
      screen = follow(next);
      screen.findViewById(R.id.intro_continue).performClick();
      assertTrue(screen.isFinishing());
    }
    // After the last intro screen, the app goes back to the main screen.
    assertEquals(MainActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
  }

  @Test
  public void settingsHelpShowsIntroAndEulaShowsOpenSourceLicences() {
    Phone.ready();
    final SettingsActivity help = Phone.start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
    click(help, R.id.settings_help);
    click(help, R.id.help_show_intro);
    assertEquals(IntroActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
    // Below its content the screen keeps the navigation bar's height free.
    final View decor = help.getWindow().getDecorView();
    // The decor's bottom padding must equal the navigation bar inset, e.g. a 48 px bar gives 48 px
    // padding.
    assertEquals(decor.getRootWindowInsets().getInsets(WindowInsets.Type.navigationBars()).bottom, decor.getPaddingBottom());

    // Robolectric's back press finishes the screen without popping fragments: Settings again.
    final SettingsActivity eula = Phone.start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
    // EULA first, then its open-source entry, which must put OpenSourceFragment in the container
    // and set the toolbar title to match.
    click(eula, R.id.settings_eula);
    click(eula, R.id.settings_open_source);
    assertTrue(eula.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof OpenSourceFragment);
    assertEquals(eula.getString(R.string.settings_open_source_licenses), text(eula, R.id.toolbar_title));
  }

  @Test
  public void firstLaunchWithKnownThermostatSchedulesRatingInTenDays() {
    // With a thermostat already known, the launch goes straight to the main screen and the rater
    // starts counting.
    knownThermostat();
    launch();
    // No dialog on the first launch; the rater only schedules the first prompt (type 1) ten days
    // out.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertPromptIn(10, 1);
  }

  @Test
  public void dueRatingLaterPutsItOffThirtyDays() {
    knownThermostat();
    // A prompt date long past, as left by an earlier launch.
    rater().edit().putLong("promptDate", 1).putInt("promptType", 1).commit();
    // The stored date of 1 ms after the epoch is past, so this launch shows the rating dialog.
    launch();
    ratingDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Phone.idle(100);
    // The negative button moves type 1 to 2 and the date to 30 days from now.
    assertPromptIn(30, 2);
  }

  @Test
  public void dueRatingRateNowOpensStoreAndWaitsAYear() {
    knownThermostat();
    rater().edit().putLong("promptDate", 1).putInt("promptType", 2).commit();
    launch();
    // Type 2 with the positive button must send a view intent with a market URI and move to type
    // 3, one year on.
    ratingDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Phone.idle(100);
    final Intent store = Phone.nextStarted();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market", store.getData().getScheme());
    assertPromptIn(365, 3);
  }

  @Test
  public void dueRatingRateNowWithoutAStoreStillWaitsAYear() {
    knownThermostat();
    rater().edit().putLong("promptDate", 1).putInt("promptType", 2).commit();
    launch();
    // From here on Robolectric throws when an intent resolves to no activity, as on a phone with
    // no store app; the schedule must still move forward.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ratingDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Phone.idle(100);
    assertPromptIn(365, 3);
  }

  /** The cold launch: the splash hands over to the main screen. */
  private static MainActivity launch() {
    // Starts the cold launch from the splash screen, as the launcher would.
    Phone.ready();
    Phone.start(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    // Runs queued work for a second so the splash can send its intent to the main screen.
    Phone.idle(1000);
    final MainActivity main = follow(MainActivity.class);
    Phone.idle(500);
    return main;
  }

  /** Starts the screen the app asked for, which must be of the given class. */
  private static <T extends Activity> T follow(Class<T> screen) {
    // Fails if the app started nothing else or something else, before the screen is built from the
    // very intent the app sent.
    final Intent next = Phone.nextStarted();
    assertEquals(screen.getName(), next.getComponent().getClassName());
    return Phone.start(screen, next);
  }

  private static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    // Half a second lets the click's posted work, such as a fragment change, take effect.
    Phone.idle(500);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static void knownThermostat() {
    BLEService.getInstance().addToKnownDevices(MAC, "Living room");
    // A stored secret as well as a known name, so the app treats the thermostat as paired.
    BLEService.getInstance().storeSecret(MAC, new byte[16]);
  }

  private SharedPreferences rater() {
    // The rater's own preference file, read and written directly with the keys promptDate and
    // promptType.
    return app.getSharedPreferences("apprater", 0);
  }

  private static AlertDialog ratingDialog() {
    // The latest dialog must be showing and carry the rating title, so a button is never pressed
    // on some other dialog.
    final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(dialog.getContext().getString(R.string.app_rating_title), shadowOf(dialog).getTitle().toString());
    return dialog;
  }

  private void assertPromptIn(int days, int type) {
    final Calendar expected = Calendar.getInstance();
    // Expected date is now plus the given days, e.g. 30 for "later".
    expected.add(Calendar.DAY_OF_MONTH, days);
    // Plus or minus one DAY absorbs the time between the app's write and this check.
    assertEquals(expected.getTimeInMillis(), rater().getLong("promptDate", 0), DAY);
    assertEquals(type, rater().getInt("promptType", 0));
  }
}
