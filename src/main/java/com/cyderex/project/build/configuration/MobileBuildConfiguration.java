/*
 * Holds the settings shared by every mobile platform; the subclass fixes the platform at
 * construction and the rest are read through get. Subclasses supply the device set and whether the
 * build runs in the cloud or locally. The back-end URL can be replaced at run time through the
 * override map.
 */
package com.cyderex.project.build.configuration;

import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMode;

import java.util.Set;

import org.dom4j.Element;

public abstract class MobileBuildConfiguration extends BuildConfiguration {

  private final MobilePlatform platform;

  MobileBuildConfiguration(MobilePlatform platform, Element conf) throws BuildException {
    super(conf);
    this.platform = platform;
  }

  public MobilePlatform getPlatform() {
    return platform;
  }

  public String getApplicationId() {
    return (String) get("main.appId");
  }

  /**
   * Surrounding whitespace is trimmed; an absent name stays null.
   */
  public String getApplicationName() {
    String appName = (String) get("main.appName");
    return appName != null ? appName.trim() : null;
  }

  public String getApplicationVersion() {
    return (String) get("main.appVersion");
  }

  /**
   * A fixed author name; WindowsBuildConfiguration substitutes the publisher display name when
   * present.
   */
  public String getApplicationAuthor() {
    return "CydeRex User";
  }

  public BuildMode getBuildMode() {
    return BuildMode.get((String) get("main.buildMode"));
  }

  public abstract Set<? extends MobileDevice> getTargetDevices();

  public String getBackEndBaseUrl() {
    return (String) get("model.mobile.backEndBaseUrl");
  }

  public abstract boolean performCloudBuild();

  public abstract boolean performLocalBuild();

  /**
   * Null when the key is absent or its value is empty. A stringAttribute under this key makes the
   * cast throw ClassCastException.
   */
  public Boolean checkCredentialsOnResume() {
    return (Boolean) get("model.mobile.checkCredentialsOnResume");
  }

  /**
   * Overrides the back-end base URL applied to the compiled model.
   */
  public void setBackendURL(String backendURL) {
    set("model.mobile.backEndBaseUrl", backendURL);
  }
}
