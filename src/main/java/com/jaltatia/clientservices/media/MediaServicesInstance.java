package com.jaltatia.clientservices.media;

import android.os.Build;

/**
 * Platform checks of the media services, decided from android.os.Build values.
 */
public class MediaServicesInstance {
  /**
   * Whether this is an Android app running on ChromeOS (ARC): its device name is "cheets_*" or
   * "*_cheets".
   *
   * @return true on ChromeOS
   */
  public static boolean IsChromeOSPlatform() {
    return (null != Build.DEVICE) && Build.DEVICE.matches(".+_cheets|cheets_.+");
  }

  /**
   * Whether this is the Vantage 2 platform: its model name is "Vantage 2" or "Vantage2", in any
   * case.
   *
   * @return true on Vantage 2
   */
  public static boolean IsVantagePlatform2() {
    return Build.MODEL.toLowerCase().replace(" ", "").contains("vantage2");
  }
}
