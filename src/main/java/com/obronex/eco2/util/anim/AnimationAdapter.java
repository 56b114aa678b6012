package com.obronex.eco2.util.anim;

import android.view.animation.Animation;

/**
 * An Animation.AnimationListener whose methods do nothing, so a listener overrides only the
 * callbacks it needs.
 */
public class AnimationAdapter implements Animation.AnimationListener {

  @Override
  public void onAnimationStart(Animation animation) {
  }

  @Override
  public void onAnimationEnd(Animation animation) {
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }
}
