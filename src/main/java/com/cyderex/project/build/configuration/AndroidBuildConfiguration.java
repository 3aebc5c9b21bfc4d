/*
 * Reads Android signing, packaging and device settings from a launch-configuration element through
 * the inherited get lookup. Device ids are split on "|" and mapped through AndroidDevice.get. The
 * two password getters pass their stored text through the base class decrypt. Builds of this
 * platform are marked for the cloud path only.
 */
package com.cyderex.project.build.configuration;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.cyderex.project.build.BuildException;

import java.util.Set;

import org.dom4j.Element;

public class AndroidBuildConfiguration extends MobileBuildConfiguration {

  AndroidBuildConfiguration(Element conf) throws BuildException {
    super(MobilePlatform.ANDROID, conf);
  }

  /**
   * A value such as "phone|tablet" yields {PHONE, TABLET}, and repeated ids collapse in the
   * immutable set. An empty string still splits into one empty token, so AndroidDevice.get throws
   * IllegalArgumentException. An absent key gives an empty set.
   */
  @Override
  public Set<AndroidDevice> getTargetDevices() {
    String ids = (String) get("main.androidTargetDevices");
    if (ids != null) {
      ImmutableSet.Builder<AndroidDevice> set = ImmutableSet.builder();
      for (String id : Splitter.on("|").split(ids)) {
        set.add(AndroidDevice.get(id));
      }
      return set.build();
    }
    return ImmutableSet.of();
  }

  public String getPackageName() {
    return (String) get("main.packageName");
  }

  public String getNotificationSenderId() {
    return (String) get("main.notificationSenderId");
  }

  /**
   * A null or empty stored value comes back unchanged from decrypt.
   */
  public String getKeyStorePassword() {
    return decrypt((String) get("main.keystorePassword"));
  }

  public String getKeyAlias() {
    return (String) get("main.keyAlias");
  }

  public String getKeyPassword() {
    return decrypt((String) get("main.keyPassword"));
  }

  public String getKeyStoreFilePath() {
    return (String) get("main.keystoreIofile");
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
