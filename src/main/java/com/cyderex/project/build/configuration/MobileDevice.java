/*
 * Common view of the platform device enums, exposing only their handset or tablet kind.
 */
package com.cyderex.project.build.configuration;

public interface MobileDevice {

  MobileDeviceKind getKind();
}
