/*
 * Reads iOS signing, provisioning, distribution and device settings from the launch configuration
 * through the inherited get lookup. Device ids are split on "|" and mapped through IOSDevice.get,
 * and the certificate password passes through decrypt. Builds of this platform are marked for the
 * cloud path only.
 */
package com.cyderex.project.build.configuration;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.base.Strings2;
import com.cyderex.project.build.BuildException;

import java.io.File;
import java.util.Set;

import org.dom4j.Element;

public class IOSBuildConfiguration extends MobileBuildConfiguration {

  /**
   * Each constant carries a distribution name string exposed by value().
   */
  public enum DistributionMode {
    DEVELOPMENT("development"), APPLE_STORE("app-store"), IN_HOUSE("enterprise"), AD_HOC("ad-hoc");

    final String value;

    private DistributionMode(String value) {
      this.value = value;
    }

    public String value() {
      return value;
    }
  };

  IOSBuildConfiguration(Element conf) throws BuildException {
    super(MobilePlatform.IOS, conf);
  }

  /**
   * "iphone|ipad" gives {IPHONE, IPAD}, and an absent key gives an empty set. An empty or unknown
   * id makes IOSDevice.get throw IllegalArgumentException.
   */
  @Override
  public Set<IOSDevice> getTargetDevices() {
    String ids = (String) get("main.iosTargetDevices");
    if (ids != null) {
      ImmutableSet.Builder<IOSDevice> set = ImmutableSet.builder();
      for (String id : Splitter.on("|").split(ids)) {
        set.add(IOSDevice.get(id));
      }
      return set.build();
    }
    return ImmutableSet.of();
  }

  public String getApplicationIdentifierPrefix() {
    return (String) get("main.appIdentifierPrefix");
  }

  public String getKeychainGroupId() {
    return (String) get("main.keychainGroup");
  }

  public String getCertificatePassword() {
    return decrypt((String) get("main.iosCertificatePassword"));
  }

  /**
   * Returns null when the path is absent or blank as judged by Strings2.isBlank. The file is not
   * checked for existence.
   */
  public File getCertificateFile() {
    String certificateFilePath = getCertificateFilePath();
    if (!Strings2.isBlank(certificateFilePath)) {
      return new File(certificateFilePath);
    }
    return null;
  }

  public String getCertificateFilePath() {
    return (String) get("main.iosCertificateIofile");
  }

  public String getProvisioningProfileFilePath() {
    return (String) get("main.iosProvisioningProfile");
  }

  /**
   * valueOf matches constant names such as "AD_HOC", not the value() strings such as "ad-hoc". Any
   * other text throws IllegalArgumentException, and an absent key gives null.
   */
  public DistributionMode getDistributionMode() {
    String distributionMode = (String) get("main.iosDistribution");
    if (distributionMode == null) {
      return null;
    }
    return DistributionMode.valueOf(distributionMode);
  }

  @Override
  public boolean performCloudBuild() {
    return true;
  }

  @Override
  public boolean performLocalBuild() {
    return false;
  }
}
