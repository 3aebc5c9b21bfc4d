/*
 * Maps configuration strings to CPU architectures through a lookup table built once when the enum
 * class initializes.
 */
package com.cyderex.project.build.configuration;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nullable;

public enum Architecture {

  X86("x86"),
  X86_64("x64"),
  ARM("ARM");

  @Nullable
  private final String configurationValue;

  /**
   * ImmutableMap.Builder rejects null and duplicate keys, so each constant's configurationValue
   * must be non-null and distinct or class initialization fails.
   */
  private static final Map<String, Architecture> BY_CONFIGURATION_VALUE;
  static {
    ImmutableMap.Builder<String, Architecture> map = ImmutableMap.builder();
    for (Architecture arch : values()) {
      map.put(arch.configurationValue, arch);
    }
    BY_CONFIGURATION_VALUE = map.build();
  }

  private Architecture(String configurationValue) {
    this.configurationValue = configurationValue;
  }

  public String getConfigurationValue() {
    return configurationValue;
  }

  /**
   * Lookup is exact: "x64" gives X86_64, while "X64" or "arm" throws IllegalArgumentException. A
   * null value throws NullPointerException before the lookup.
   */
  static Architecture forConfigurationValue(String configurationValue) {
    Architecture arch = BY_CONFIGURATION_VALUE.get(Preconditions.checkNotNull(configurationValue));
    Preconditions.checkArgument(arch != null, "Invalid architecture configuration value '%s'", configurationValue);
    return arch;
  }
}
