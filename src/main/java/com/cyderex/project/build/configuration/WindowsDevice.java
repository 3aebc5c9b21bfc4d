/*
 * Maps the Windows device ids "phone" and "tablet" to two constants, each reporting the
 * MobileDeviceKind it was declared with through getKind.
 */
package com.cyderex.project.build.configuration;

import com.google.common.base.Preconditions;

public enum WindowsDevice implements MobileDevice {
  PHONE(MobileDeviceKind.HANDSET),
  TABLET(MobileDeviceKind.TABLET);

  private final MobileDeviceKind kind;

  WindowsDevice(MobileDeviceKind kind) {
    this.kind = Preconditions.checkNotNull(kind);
  }

  @Override
  public MobileDeviceKind getKind() {
    return kind;
  }

  /**
   * Matching is exact and case-sensitive: "Phone" or any other id throws IllegalArgumentException,
   * and a null id throws NullPointerException from equals.
   */
  public static WindowsDevice get(String id) {
    if (id.equals("phone")) {
      return PHONE;
    } else if (id.equals("tablet")) {
      return TABLET;
    }
    throw new IllegalArgumentException(
        "Unrecognized Windows device for type '" + id + "'");
  }
}
