/*
 * Names the output platform; fromString matches names ignoring case, so "ios" gives IOS, and
 * returns null for null, empty or unknown text.
 */
package com.obnefen.localizationmanager;

import javax.annotation.Nullable;

public enum TargetPlatform {
  ANDROID, IOS;

  @Nullable
  public static TargetPlatform fromString(String value) {
    if (value == null || value.length() == 0) return null;
    for (TargetPlatform targetPlatform : TargetPlatform.values()) {
      if (targetPlatform.name().equalsIgnoreCase(value)) return targetPlatform;
    }
    return null;
  }
}
