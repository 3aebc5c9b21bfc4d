/*
 * Runs the mobile project generation step of a build. It first makes sure Node.js is available. It
 * then starts an event socket monitor, whose port goes into the generator as a template variable,
 * and runs the generator with a lock object shared by every instance of this task. After
 * generation it reads back the project's generation errors and either fails the build or registers
 * them with the compiler. Except on the Ripple platform, it then registers the plug-ins listed in
 * the project's temporary BuildPlugins.xml. Any failure is wrapped in one BuildException that
 * names the project.
 */
package com.cyderex.project.build.compiler.tasks;

import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.generator.mobile.AppConfig;
import com.cyderex.generator.mobile.Generator;
import com.cyderex.project.build.BuildEnvironment;
import com.cyderex.project.build.BuildError;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMode;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.ProjectNature;
import com.cyderex.project.build.Projects;
import com.cyderex.project.build.Task;
import com.cyderex.project.build.cloud.Nodejs;
import com.cyderex.project.build.compiler.CompilableModel;
import com.cyderex.project.build.compiler.CompilableProject;
import com.cyderex.project.build.compiler.MobilePlugin;
import com.cyderex.project.build.compiler.MobileProjectCompiler;
import com.cyderex.project.build.compiler.ProjectDependency;
import com.cyderex.project.build.configuration.AndroidBuildConfiguration;
import com.cyderex.project.build.configuration.IOSBuildConfiguration;
import com.cyderex.project.build.configuration.MobileBuildConfiguration;
import com.cyderex.project.build.configuration.MobileDevice;
import com.cyderex.project.build.configuration.MobilePlatform;
import com.cyderex.project.build.configuration.ModelUpdater;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class MobileProjectGeneratorTask extends Task<MobileProjectCompiler> {

  /**
   * Static, so every instance of this task passes the same object to generateApp rather than a
   * per-task lock.
   */
  private static final Object GENERATION_LOCK = new Object();

  public MobileProjectGeneratorTask(CompilableProject project, MobileProjectCompiler compiler) {
    super("Mobile Project Generator", project, compiler);
  }

  public void execute(BuildMonitor monitor) throws BuildException {
    try {
      // Work is split into 100 units: 90 for the generation sub-task, 5 after error handling and 5
      // after plug-in registration.
      monitor.beginWork(getName(), 100);
      monitor.log("Checking Node.js is up-to-date", BuildMonitor.Priority.INFO);
      Nodejs.ensureAvailability(compiler.getEnvironment(), monitor);
      if (monitor.isCanceled()) {
        return;
      }

      // Generate the Mobile project
      if (!monitor.isCanceled()) {
        EventSocketMonitor serverSocketThread = null;
        try {
          monitor.subTask(getName(), 90);
          // The socket monitor is started before the generator is built because its port is needed
          // for the eventSocketPort template variable; the finally block stops it even when
          // generation throws.
          serverSocketThread = new EventSocketMonitor(getName(), monitor);
          serverSocketThread.start();
          Generator generator =
              createMobileGenerator(serverSocketThread.getPort(), monitor);
          monitor.log("Generating project", BuildMonitor.Priority.INFO);
          generator.generateApp(Optional.of(GENERATION_LOCK));
          monitor.log("Generation completed", BuildMonitor.Priority.INFO);
        } finally {
          // Stop socket monitor
          if (serverSocketThread != null) {
            serverSocketThread.stopServerSocket();
          }
        }
      }

      // Manage generation errors
      if (!monitor.isCanceled()) {
        // Errors are read from the project's generation result after generation. With failOnErrors
        // the build stops here; otherwise the count is logged and the errors are handed to the
        // compiler so the build goes on.
        List<BuildError> errors = Projects.getGenerationErrors(project);
        if (!errors.isEmpty()) {
          String hint =
              "See " + project.getProjectDir() + '/' + Projects.GENERATION_RESULT_PATH + " file for more details.";
          if (compiler.failOnErrors()) {
            throw new BuildException("Errors occurred generating the project " + project + ".\n" + hint);
          } else {
            monitor.log("Found " + errors.size() + " generation errors", BuildMonitor.Priority.ERROR);
            compiler.registerErrors(errors);
          }
        }
      }
      monitor.worked(5);

      // register mobile plug-ins
      if (!monitor.isCanceled() && MobilePlatform.RIPPLE != compiler.getConfiguration().getPlatform()) {
        // Each Plugin element gives an id and dir attribute and any number of Variable children,
        // so a Variable with name A and value 1 becomes the entry A=1. A repeated name makes
        // ImmutableMap.Builder.build throw, and the outer catch turns that into a BuildException.
        for (Element plugin : getMobilePlugins()) {
          String id = plugin.valueOf("@id");
          File dir = new File(plugin.valueOf("@dir"));
          ImmutableMap.Builder<String, String> vars = ImmutableMap.builder();
          for (Element variable : Elements.elements(plugin, "Variable")) {
            vars.put(variable.valueOf("@name"), variable.valueOf("@value"));
          }
          MobilePlugin mobilePlugin = new MobilePlugin(id, dir, vars.build());
          monitor.log("Registering plug-in " + mobilePlugin);
          compiler.registerMobilePlugin(mobilePlugin);
        }
      }
      monitor.worked(5);

    } catch (Throwable e) {
      throw new BuildException(
          String.format(
            "Unable to perform project '%s' generation", 
            project.getName()), 
          e);
    }
  }

  /**
   * Resolves the compilable model, collects the library directories, and sets the project file,
   * output dir, emulator support, app config and dependency plug-ins on a Generator.Builder. As a
   * side effect it stores the model on the compiler.
   */
  private Generator createMobileGenerator(int eventSocketPort, BuildMonitor monitor) throws Exception {
    BuildEnvironment env = compiler.getEnvironment();
    MobileBuildConfiguration configuration = compiler.getConfiguration();
    File projectDir = this.project.getProjectDir();
    File mobilePluginDir = env.getGeneratorMobilePluginDir();
    File uiPluginDir = env.getUIPluginDir();
    
    // Create compilable model
    ModelUpdater updater = ModelUpdater.createNew().configuration(configuration);
    // Reuses the project's existing compilable model when there is one; otherwise it creates one
    // using an updater bound to the current build configuration.
    CompilableModel compilableModel = (project.getCompilableModel() != null) 
        ? project.getCompilableModel()
        : Projects.createCompilableModel(this.project, updater);

    // Library directories are added in this order: runtime and MVC plug-in outputs, then the libs
    // sources only when the model's DeployLibSources property is exactly "true", then the libs
    // distribution.
    ImmutableList.Builder<File> list = ImmutableList.builder();
    list.add(new File(env.getMobileRuntimePluginDir(), "#out"));
    list.add(new File(env.getMobileMVCPluginDir(), "#out"));
    if ("true".equals(compilableModel.getDom().getRootElement().valueOf("Property[@name = 'DeployLibSources']/@value"))) {
      list.add(new File(env.getMobileLibsPluginDir(), "lib/src"));
    }
    list.add(new File(env.getMobileLibsPluginDir(), "lib/dist"));
    List<File> libDirs = list.build();
    this.compiler.setCompilableModel(compilableModel);
    File outputDir = env.getOutputDir();
    // Creates the output directory and any parents before the generator is built; the result of
    // mkdirs is ignored, so an existing directory is fine.
    outputDir.mkdirs();
    Generator.Builder builder = Generator.builder(projectDir, mobilePluginDir, libDirs);
    builder.setContextProperty("normalizeDescriptors", false);
    builder.setTemplateVariable("eventSocketPort", eventSocketPort);
    builder.projectFile(compilableModel.getFile());
    builder.outputDir(outputDir);
    // Emulator support is turned on for Ripple, or when the model sets ForceEmulatorSupport to the
    // exact string "true".
    if (MobilePlatform.RIPPLE == configuration.getPlatform()
        || "true".equals(compilableModel.getDom().getRootElement().valueOf("Property[@name = 'ForceEmulatorSupport']/@value"))) {
      builder.emulatorSupport();
    }
    builder.appConfig(createAppConfig(compilableModel, configuration));
    
    // Only dependencies with mobile style or mobile components nature become plug-ins, and style
    // plug-ins also get the logic name; any other dependency is only logged.
    for (ProjectDependency dep : Projects.computeDependencies(this.project, compilableModel, env)) {
      monitor.log("Add project dependency '" + dep + "'");
      if (ProjectNature.MOBILE_STYLE == dep.getNature()) {
        builder.addStylePlugin(dep.getLogicName(), dep.getLocation());
      } else if (ProjectNature.MOBILE_COMPONENTS == dep.getNature()) {
        builder.addComponentsPlugin(dep.getLocation());
      }
    }
    builder.standardBundlesDir(new File(uiPluginDir, "Layout"));
    builder.nodeJsDir(env.getNodejsDir());
    return builder.build();
  }
  
  /**
   * For Ripple emulation the app metadata uses fixed values built from the project name. For real
   * platforms, id, name, version and author come from the configuration, along with
   * platform-specific account and notification settings.
   */
  private AppConfig createAppConfig(
      CompilableModel compilableModel, 
      MobileBuildConfiguration configuration) throws Exception {

    boolean rippleEmulation = MobilePlatform.RIPPLE == configuration.getPlatform();
    AppConfig appConfig = new AppConfig();
    
    // For Ripple, a project named Demo gets the id com.cyderex.mobileapp.Demo.
    appConfig.setId(
        rippleEmulation 
        ? "com.cyderex.mobileapp." + project.getName() 
        : configuration.getApplicationId());

    if (rippleEmulation) {
      appConfig.setName(project.getName());
      appConfig.setVersion("1.0.0");
      appConfig.setAuthor("CydeRex User");
    } else {
      appConfig.setName(configuration.getApplicationName());
      appConfig.setVersion(configuration.getApplicationVersion());
      appConfig.setAuthor(configuration.getApplicationAuthor());
    }
    // Logging and source deployment are on only in DEBUG build mode or when there is no
    // configuration.
    boolean useDebugAids = configuration == null || BuildMode.DEBUG == configuration.getBuildMode();
    appConfig.setLogEnabled(useDebugAids);
    appConfig.setSourceDeployed(useDebugAids);
    if (rippleEmulation) {
      appConfig.setLogMaxArgLength(Integer.MAX_VALUE);
      appConfig.setAccountManagerPackageName("com.cyderex.mobile.developer");
      appConfig.setNotificationSenderId("emulator");
    } else {
      if (configuration instanceof AndroidBuildConfiguration) {
        String packageName = ((AndroidBuildConfiguration) configuration).getPackageName();
        String notificationSenderId = ((AndroidBuildConfiguration) configuration).getNotificationSenderId();
        // On Android, an empty or missing package name becomes the empty string, and the sender id
        // is set only when it is non-null.
        appConfig.setAccountManagerPackageName(Strings2.defaultIfEmpty(packageName, ""));
        if (notificationSenderId != null ) {
          appConfig.setNotificationSenderId(notificationSenderId);
        }
      } else if (configuration instanceof IOSBuildConfiguration) {
        // On iOS, the team id and group id are each set only when non-null.
        String appIdPrefix = ((IOSBuildConfiguration) configuration).getApplicationIdentifierPrefix();
        String groupId = ((IOSBuildConfiguration) configuration).getKeychainGroupId();
        if (appIdPrefix != null) {
          appConfig.setAccountManagerSharingTeamId(appIdPrefix);
        }
        if (groupId != null) {
          appConfig.setAccountManagerSharingGroupId(groupId);
        }
      }
    }
    appConfig.setTargetingEmulator(rippleEmulation);
    if (!rippleEmulation) {
      // Target platforms hold only the configured platform id. Device kinds go into a set, so
      // several devices of the same kind yield one entry.
      appConfig.setTargetPlatforms(ImmutableList.of(configuration.getPlatform().getId()));
      Set<String> kinds = Sets.newHashSetWithExpectedSize(2);
      for (MobileDevice mobileDevice : configuration.getTargetDevices()) {
        kinds.add(mobileDevice.getKind().getId());
      }
      appConfig.setTargetDeviceKinds(kinds);
    }    
    // ExtraAllowedSources is a whitespace-separated list. The splitter trims and drops empty
    // pieces, so "  x   y " becomes x and y. An empty or absent property leaves the setting
    // untouched.
    String extraAllowedSourcesStr = compilableModel.getDom().getRootElement().valueOf("Property[@name = 'ExtraAllowedSources']/@value");
    if (!Strings.isNullOrEmpty(extraAllowedSourcesStr)) {
      appConfig.setExtraAllowedSources(WHITESPACE_SPLITTER.split(extraAllowedSourcesStr));
    }
    return appConfig;
  }

  private static Splitter WHITESPACE_SPLITTER = Splitter.on(CharMatcher.WHITESPACE).trimResults().omitEmptyStrings();
  
  private List<Element> getMobilePlugins() throws BuildException {
    // The plug-in list is optional: a missing file means no plug-ins, while an unreadable or
    // unparsable one raises BuildException.
    File buildPlugins = new File(project.getProjectDir(), ".Temp~/BuildPlugins.xml");
    if (buildPlugins.exists()) {
      try {
        Document doc =
            Documents.parse(Files.asByteSource(buildPlugins), DocumentFactory.getInstance());
        return Elements.selectChildElements(doc.getRootElement(), "Plugin");
      } catch (Throwable e) {
        throw new BuildException("Unable to read file " + buildPlugins, e);
      }
    } else {
      return Collections.emptyList();
    }
  }
}
