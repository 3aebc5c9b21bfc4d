/*
 * Local Windows build step that overrides hooks of MobileLocalBuildTask to supply the Windows
 * package location and Windows build properties. Every value comes from the compiler's
 * configuration, which must be a WindowsBuildConfiguration. Publisher, certificate key file and
 * thumbprint fall back to the built-in constants when the configuration leaves them empty. Release
 * preparation needs no extra step.
 */
package com.cyderex.project.build.compiler.tasks;

import com.google.common.collect.Maps;
import com.cyderex.commons.base.Strings2;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMode;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.compiler.CompilableProject;
import com.cyderex.project.build.compiler.MobileProjectCompiler;
import com.cyderex.project.build.configuration.MobileBuildConfiguration;
import com.cyderex.project.build.configuration.WindowsBuildConfiguration;

import java.io.File;
import java.util.Map;

class WindowsLocalBuildTask extends MobileLocalBuildTask{

  /**
   * Fallback signing values used when the matching configuration setting is empty; the key file
   * path is relative and goes through resolveConfiguredFile.
   */
  private static final String CORDOVA_PUBLISHER_ID = "CN=Apache Cordova Team";
  private static final String CORDOVA_CERTIFICATE_KEY_FILE_PATH = "platforms\\windows\\CordovaApp_TemporaryKey.pfx";
  private static final String CORDOVA_CERTIFICATE_THUMBPRINT = "61ebe4d415f0c6579600f5ab2e8a0cd16cbc2766";

  WindowsLocalBuildTask(CompilableProject project,
      MobileProjectCompiler compiler, BuildTaskMode mode) {
    super("Windows Build", project, compiler, mode);
  }

  /* (non-Javadoc)
   * @see com.cyderex.project.build.compiler.tasks.MobileLocalBuildTask#prepareForRelease(java.io.File, com.cyderex.project.build.configuration.MobileBuildConfiguration, com.cyderex.project.build.BuildMonitor)
   */
  @Override
  protected void prepareForRelease(File appBuildDir,
      MobileBuildConfiguration configuration, BuildMonitor monitor)
      throws BuildException {
    // No special action required.
  }

  /* (non-Javadoc)
   * @see com.cyderex.project.build.compiler.tasks.MobileLocalBuildTask#getOutputFile()
   */
  @Override
  protected File getOutputFile() throws BuildException {
    String path = "";
    String packageBaseFileName = getAppPackageBaseFileName();
    path += "platforms/windows/AppPackages/";
    path += packageBaseFileName + "_Test/";
    path += packageBaseFileName + ".appx";
    return new File(compiler.getAppBuildDir().getAbsolutePath(), path);
  }

  /* (non-Javadoc)
   * @see com.cyderex.project.build.compiler.tasks.MobileLocalBuildTask#getExtraBuildProperties()
   */
  @Override
  protected Map<String, String> getExtraBuildProperties() {
    Map<String,String> properties = Maps.newHashMap();
    // Passes the architecture name plus publisher, key file path and thumbprint, each already
    // defaulted when not configured.
    properties.put("windows.arch", getWindowsArchitectureName());

    properties.put("windows.publisherId", getPublisherId());
    properties.put("windows.certificateKeyFile", getCertificateKeyFile().getPath());
    properties.put("windows.certificateThumbprint", getCertificateThumbprint());
    return properties;
  }

  private String getWindowsArchitectureName(){
    WindowsBuildConfiguration conf = getConfiguration();
    // Maps the configured architecture to the names used in package file names and the
    // windows.arch property; any other enum value raises AssertionError.
    switch (conf.getArchitecture()) {
      case X86:
        return "x86";
      case X86_64:
        return "x64";
      case ARM:
        return "ARM";
      default:
        throw new AssertionError("Unknown architecture " + conf.getArchitecture());
    }
  }

  public String getPublisherId(){
    WindowsBuildConfiguration conf = getConfiguration();
    return Strings2.defaultIfEmpty(conf.getPublisher(), CORDOVA_PUBLISHER_ID);
  }

  public File getCertificateKeyFile(){
    WindowsBuildConfiguration conf = getConfiguration();
    String confPath = Strings2.defaultIfEmpty(conf.getCertificateKeyFilePath(),
        CORDOVA_CERTIFICATE_KEY_FILE_PATH);
    return resolveConfiguredFile(confPath);
  }

  public String getCertificateThumbprint(){
    WindowsBuildConfiguration conf = getConfiguration();
    return Strings2.defaultIfEmpty(conf.getCertificateThumbprint(), CORDOVA_CERTIFICATE_THUMBPRINT);
  }

  private String getAppPackageBaseFileName() {
    WindowsBuildConfiguration conf = getConfiguration();
    String name = "CordovaApp.Windows10_";
    name += conf.getApplicationVersion();
    name += ".0_";
    name += getWindowsArchitectureName();
    // Any build mode other than RELEASE adds the _debug suffix to the package name.
    if (conf.getBuildMode() != BuildMode.RELEASE) {
      name += "_debug";
    }
    return name;
  }

  protected WindowsBuildConfiguration getConfiguration() {
    MobileBuildConfiguration conf = compiler.getConfiguration();
    // Fails fast when the compiler was set up for another platform, so every getter in this class
    // can rely on Windows-specific settings.
    if (!(conf instanceof WindowsBuildConfiguration)) {
      throw new IllegalStateException("Incompatible configuration type");
    }
    return (WindowsBuildConfiguration) conf;
  }

}
