/*
 * Maps the two iOS device ids to enum constants, each tied to a MobileDeviceKind.
 */
package com.cyderex.project.build.configuration;

import com.google.common.base.Preconditions;

public enum IOSDevice implements MobileDevice {

  IPHONE(MobileDeviceKind.HANDSET),
  IPAD(MobileDeviceKind.TABLET);

  private final MobileDeviceKind kind;

  private IOSDevice(MobileDeviceKind kind) {
    this.kind = Preconditions.checkNotNull(kind);
  }

  @Override
  public MobileDeviceKind getKind() {
    return kind;
  }

  /**
   * Matching is exact and case-sensitive, so "iPhone" or any other id throws
   * IllegalArgumentException. A null id throws NullPointerException.
   */
  public static IOSDevice get(String id) {
    if (id.equals("iphone")) {
      return IPHONE;
    } else if (id.equals("ipad")) {
      return IPAD;
    } else {
      throw new IllegalArgumentException("Unrecognized iOS device for type '" + id + '\'');
    }
  }

}
