/*
 * Builds UUIDs, either from a string resource or by placing a four-digit hex id into a fixed UUID
 * template. The static constants are built once, when the class loads.
 */
package com.obronex.eco2.util;

import com.obronex.eco2.base.Eco2Application;

import java.util.UUID;

public class UuidHelper {
  public static UUID uuidFromStringResource(int uuidResId){
    return UUID.fromString(Eco2Application.getAppContext().getString(uuidResId));
  }

  private static final String BASE_UUID = "00000000-0000-1000-8000-00805F9B34FB";

  /**
   * The id fills the only free slot of the template, so "180A" becomes
   * 0000180A-0000-1000-8000-00805F9B34FB. An id that is not four hex digits gives a different UUID
   * or makes UUID.fromString throw.
   */
  private static UUID uuidFrom16BitId(String service) {
    return UUID.fromString("0000"+service+"-0000-1000-8000-00805F9B34FB");
  }
  public static final UUID DEVICE_INFORMATION_SERVICE = uuidFrom16BitId("180A");
  public static final UUID FIRMWARE_REVISION_CHARACTERISTIC = uuidFrom16BitId("2A26");
  public static final UUID SOFTWARE_REVISION_CHARACTERISTIC = uuidFrom16BitId("2A28");
  public static final UUID HARDWARE_REVISION_CHARACTERISTIC = uuidFrom16BitId("2A27");
  public static final UUID SERIAL_NUMBER_CHARACTERISTIC = uuidFrom16BitId("2A25");
  public static final UUID MODEL_NUMBER_CHARACTERISTIC = uuidFrom16BitId("2A24");
  public static final UUID MANUFACTURER_CHARACTERISTIC = uuidFrom16BitId("2A29");

}
