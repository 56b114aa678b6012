/*
 * Applies tints to drawables, either from a color resource, a raw color or a color state list, and
 * dims a view when it is disabled. Resource lookups go through the application context from
 * getResources, so the methods that take resource ids need that context to exist.
 */
package com.obronex.eco2.util;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.obronex.eco2.base.Eco2Application;

public class TintHelper {
  public static void tintDrawable(Drawable drawable, int colorId) {
    tintDrawableWithColor(drawable, ResourcesCompat.getColor(getResources(), colorId, null));
  }

  public static void tintDrawableWithColor(Drawable drawable, int color) {
    Drawable wrapped = DrawableCompat.wrap(drawable);
    // mutate() stops the tint from reaching other drawables that share the same cached state from
    // one resource.
    DrawableCompat.setTint(wrapped.mutate(), color);
  }

  public static void tintDrawableWithColorStateList(Drawable drawable, int colorId) {
    Drawable wrapped = DrawableCompat.wrap(drawable);
    ColorStateList stateList = ResourcesCompat.getColorStateList(getResources(), colorId, null);
    DrawableCompat.setTintList(wrapped.mutate(), stateList);
  }

  public static Resources getResources() {
    return Eco2Application.getAppContext().getResources();
  }

  public static void setViewEnabled(View view, boolean enabled) {
    if (view == null) return;
    view.setEnabled(enabled);
    // Disabled views are drawn at 30% opacity, enabled ones fully opaque.
    view.setAlpha(enabled ? 1 : 0.3f);
  }
}
