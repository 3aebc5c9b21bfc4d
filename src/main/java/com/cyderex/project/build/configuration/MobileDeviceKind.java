/*
 * Distinguishes handset from tablet devices, each kind carrying a lowercase id string such as
 * "handset".
 */
package com.cyderex.project.build.configuration;

import com.google.common.base.Preconditions;

public enum MobileDeviceKind {

  HANDSET("handset"),
  TABLET("tablet");

  private final String id;

  private MobileDeviceKind(String id) {
    this.id = Preconditions.checkNotNull(id);
  }

  public String getId() {
    return id;
  }
}
