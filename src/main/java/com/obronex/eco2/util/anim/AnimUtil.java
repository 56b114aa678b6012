/*
 * Provides view animation helpers: alpha setting, an interpolator that inverts another, fade-in
 * and fade-out driven by animation resources, and a screenshot of a window region. Fade-in makes
 * the view visible before animating. Fade-out hides it only when its animation ends. The
 * screenshot reads the window's drawing cache, crops it below the status bar and releases the
 * cache.
 */
package com.obronex.eco2.util.anim;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.obronex.eco2.R;

public class AnimUtil {

  /**
   * On an ImageView only the image's alpha changes, scaled to 0–255, so 0.5 becomes 127.
   */
  public static void setAlpha(View view, float alpha) {
    if (view instanceof ImageView) {
      ((ImageView) view).setImageAlpha((int) (alpha * 255));
    } else {
      view.setAlpha(alpha);
    }
  }

  /**
   * interpolator wrapper that reverses the output of the delegate
   */
  public static class ReverseInterpolator implements Interpolator {
    private final Interpolator delegate;

    public ReverseInterpolator(Interpolator delegate) {
      this.delegate = delegate;
    }

    public ReverseInterpolator() {
      this(new LinearInterpolator());
    }

    @Override
    public float getInterpolation(float v) {
      // Inverting the output makes an animation run backwards: with the linear default, input 0.25
      // gives 0.75.
      return 1 - delegate.getInterpolation(v);
    }
  }

  public static void fadeInIfInvisible(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      fadeIn(view, R.anim.fadein_250_delay_0);
    }
  }

  public static Animation fadeIn(View view) {
    return fadeIn(view, R.anim.fadein_250_delay_0);
  }

  public static Animation fadeIn(View view, int animResId) {
    Animation in = AnimationUtils.loadAnimation(view.getContext(), animResId);
    view.setVisibility(View.VISIBLE);
    view.startAnimation(in);
    return in;
  }

  public static Animation fadeOut(View view) {
    return fadeOut(view, R.anim.fadeout_250_delay_0);
  }

  public static void fadeOutIfVisible(View view) {
    if (view.getVisibility() == View.VISIBLE) {
      fadeOut(view, R.anim.fadeout_250_delay_0);
    }
  }

  public static Animation fadeOut(final View view, int animResId) {
    Animation out;
    // A view that is not visible still gets an animation, a delay resource in place of the fade,
    // so the end listener runs and sets it INVISIBLE.
    if (view.getVisibility() == View.VISIBLE) {
      out = AnimationUtils.loadAnimation(view.getContext(), animResId);
    } else {
      out = AnimationUtils.loadAnimation(view.getContext(), R.anim.delay_250);
    }
    view.startAnimation(out);
    out.setAnimationListener(
        new AnimationAdapter() {
          @Override
          public void onAnimationEnd(Animation animation) {
            // INVISIBLE, not GONE, keeps the view's layout space.
            view.setVisibility(View.INVISIBLE);
          }
        });
    return out;
  }


  /**
   * Take a screenshot of a region of the given activity without the status bar
   *
   * If an explicit target view is supplied, this view must be below the status bar
   *
   * @param activity Activity to screenshot
   * @param target View to screenshot (Optional, may be null)
   * @return Bitmap screenshot of the given view
   */
  public static Bitmap takeScreenShot(Activity activity, View target) {
    View rootView = activity.getWindow().getDecorView();
    rootView.setDrawingCacheEnabled(true);
    Bitmap windowBitmap = rootView.getDrawingCache();

    Rect rectangle = new Rect();
    rootView.getWindowVisibleDisplayFrame(rectangle);
    // The visible frame's top edge is taken as the status bar height.
    int statusBarHeight = rectangle.top;

    final int x, y, width, height;

    if (target == null) {
      DisplayMetrics dim = activity.getResources().getDisplayMetrics();
      x = 0;
      y = 0;
      width = dim.widthPixels;
      // With no target the crop covers the full display width and the display height minus the
      // status bar.
      height = dim.heightPixels - statusBarHeight;
    } else {
      x = target.getLeft();
      y = target.getTop();
      width = target.getWidth();
      height = target.getHeight();
    }

    // The crop is shifted down past the status bar: with a 60 px bar and a target top of 100, it
    // starts at row 160.
    Bitmap bitmap = Bitmap.createBitmap(windowBitmap, x, y + statusBarHeight, width, height);
    // The cache is released only after the region has been copied out of it.
    rootView.destroyDrawingCache();

    return bitmap;
  }
}
