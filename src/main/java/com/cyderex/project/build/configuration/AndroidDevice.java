/*
 * Maps the two Android device ids to enum constants, each tied to a MobileDeviceKind.
 */
package com.cyderex.project.build.configuration;

import com.google.common.base.Preconditions;

public enum AndroidDevice implements MobileDevice {

  PHONE(MobileDeviceKind.HANDSET),
  TABLET(MobileDeviceKind.TABLET);

  private final MobileDeviceKind kind;

  private AndroidDevice(MobileDeviceKind kind) {
    this.kind = Preconditions.checkNotNull(kind);
  }

  @Override
  public MobileDeviceKind getKind() {
    return kind;
  }

  /**
   * Matching is exact and case-sensitive, so "Phone" or any other id throws
   * IllegalArgumentException. A null id throws NullPointerException from id.equals.
   */
  public static AndroidDevice get(String id) {
    if (id.equals("phone")) {
      return PHONE;
    } else if (id.equals("tablet")) {
      return TABLET;
    } else {
      throw new IllegalArgumentException("Unrecognized Android device for type '" + id + '\'');
    }
  }
}
