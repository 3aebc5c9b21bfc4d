/*
 * Reads Windows publishing, certificate, architecture and device settings through the inherited
 * get lookup. Device ids are split on "|" and mapped through WindowsDevice.get. Builds of this
 * platform are marked for the local path only.
 */
package com.cyderex.project.build.configuration;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.base.Strings2;
import com.cyderex.project.build.BuildException;

import java.util.Set;

import org.dom4j.Element;

public class WindowsBuildConfiguration extends MobileBuildConfiguration {

  WindowsBuildConfiguration(Element conf) throws BuildException {
    super(MobilePlatform.WINDOWS, conf);
  }

  /**
   * Falls back to the shared author name when the publisher display name is absent or empty as
   * Strings2.defaultIfEmpty judges it.
   */
  @Override
  public String getApplicationAuthor() {
    return Strings2.defaultIfEmpty((String) get("main.publisherDisplayName"), super.getApplicationAuthor());
  }

  /**
   * An absent key gives an empty set; each "|" separated id goes to WindowsDevice.get.
   */
  @Override
  public Set<WindowsDevice> getTargetDevices() {
    String ids = (String) get("main.windowsTargetDevices");
    if (ids != null) {
      ImmutableSet.Builder<WindowsDevice> set = ImmutableSet.builder();
      for (String id : Splitter.on("|").split(ids)) {
        set.add(WindowsDevice.get(id));
      }
      return set.build();
    }
    return ImmutableSet.of();
  }

  /**
   * Architecture.forConfigurationValue throws NullPointerException for an absent key and
   * IllegalArgumentException for an unknown value.
   */
  public Architecture getArchitecture() {
    return Architecture.forConfigurationValue((String) get("main.windowsArchitecture"));
  }

  public String getPublisher() {
    return (String) get("main.publisher");
  }

  public String getCertificateKeyFilePath() {
    return (String) get("main.certificateKeyFile");
  }

  public String getCertificateThumbprint() {
    return (String) get("main.certificateThumbprint");
  }

  @Override
  public boolean performCloudBuild() {
    return false;
  }

  @Override
  public boolean performLocalBuild() {
    return true;
  }
}
