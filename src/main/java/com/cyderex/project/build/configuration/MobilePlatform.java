/*
 * Identifies the mobile platform and resolves it from either a launch-configuration type name or a
 * short configuration name.
 */
package com.cyderex.project.build.configuration;

import java.util.Locale;

public enum MobilePlatform {

  ANDROID,
  IOS,
  WINDOWS,
  RIPPLE;

  /**
   * Lowercase constant name, independent of the default locale, e.g. "ios".
   */
  public String getId() {
    return name().toLowerCase(Locale.US);
  }

  /**
   * Only the three listed type names resolve, so RIPPLE is never returned here. Any other value,
   * null included, throws IllegalArgumentException.
   */
  public static MobilePlatform get(String id) {
    if ("com.cyderex.ide.deploy.core.AndroidMobileLaunchConfigurationType".equals(id)) {
      return ANDROID;
    } else if ("com.cyderex.ide.deploy.core.IOSMobileLaunchConfigurationType".equals(id)) {
      return IOS;
    } else if ("com.cyderex.ide.deploy.core.WindowsMobileLaunchConfigurationType".equals(id)) {
      return WINDOWS;
    } else {
      throw new IllegalArgumentException("Unrecognized mobile platform for configuration type '" + id + '\'');
    }
  }

  /**
   * Both the plain and the "cordova-" prefixed names are accepted. Windows and RIPPLE are not
   * reachable through this method.
   */
  public static MobilePlatform getByConfigName(String configName) {
    if ("android".equals(configName) || "cordova-android".equals(configName)) {
      return ANDROID;
    } else if ("ios".equals(configName) || "cordova-ios".equals(configName)) {
      return IOS;
    } else {
      throw new IllegalArgumentException("Unrecognized mobile platform for configuration name '" + configName + '\'');
    }
  }
}
