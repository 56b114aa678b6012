package com.obronex.eco2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the app's Robolectric tests share: a phone with Bluetooth on and the app's permissions
 * granted, time that passes, started screens and pictures of them in target/screens/. Test classes
 * that take pictures run with {@code @GraphicsMode(GraphicsMode.Mode.NATIVE)}.
 */
public final class Phone {

  private Phone() {
  }

  /** Bluetooth LE on and every permission the app asks for granted. */
  public static void ready() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
  }

  /** Lets the main looper run for the given time. */
  public static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * Lets the main looper run in steps of 100 ms until the condition holds, for at most the given
   * time, giving the app's own threads (downloads) a little real time each step too; returns
   * whether it holds.
   */
  public static boolean until(java.util.function.BooleanSupplier condition, long maxMillis) {
    for (long waited = 0; !condition.getAsBoolean(); waited += 100) {
      if (waited >= maxMillis) {
        return false;
      }
      idle(100);
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }

  /** Starts the screen as the system would (create, start, resume, visible). */
  public static <T extends Activity> T start(Class<T> screen, Intent intent) {
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  /** The next screen the app asked to start, or null. */
  public static Intent nextStarted() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /** Writes a picture of the screen to target/screens/NAME.png. */
  public static void screenshot(Activity activity, String name) {
    screenshot(activity.getWindow().getDecorView(), name);
  }

  /** The dialog of the overlay fragment (tag "dialog") the screen shows, or null. */
  public static Dialog dialog(Activity screen) {
    DialogFragment overlay = (DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
    return overlay == null ? null : overlay.getDialog();
  }

  /** Writes a picture of a dialog's own window (e.g. a DialogFragment's getDialog()) to target/screens/NAME.png. */
  public static void screenshot(Dialog dialog, String name) {
    screenshot(dialog.getWindow().getDecorView(), name);
  }

  private static void screenshot(View root, String name) {
    final Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
        Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    final File dir = new File("target/screens");
    dir.mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
