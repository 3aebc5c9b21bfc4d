/*
 * Collects build settings through chained setters, then build turns them into a ProjectCompiler
 * through ProjectCompilerFactory, runs it with the caller's monitor and wraps its output in a
 * BuildResult. Only project checks its arguments; every other setting is handed to the factory as
 * it stands, nulls included. Errors from each build pile up in the builder and stay readable
 * through getErrors, while problems travel in the returned result. Any failure during build is
 * logged to the monitor and rethrown as BuildException.
 */
package com.cyderex.project.build.tool;

import com.google.common.collect.Lists;
import com.cyderex.project.build.BuildError;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.BuildPlatform;
import com.cyderex.project.build.compiler.CompilableProject;
import com.cyderex.project.build.compiler.ProjectCompiler;
import com.cyderex.project.build.compiler.ProjectCompilerFactory;
import com.cyderex.project.build.configuration.BuildConfiguration;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.Credentials;

public final class ProjectBuilder {

  private final BuildPlatform buildPlatform;
  private File projectDir;
  private File outputDir;
  private File buildConfigurationFile;

  private String serial;
  private String username;
  private String password;
  private HttpHost httpsProxy;
  private Credentials httpsProxyCredentials;
  private HttpHost socksProxy;
  private Credentials socksProxyCredentials;
  private boolean failOnError;

  public static ProjectBuilder createNew(BuildPlatform buildPlatform) {
    return new ProjectBuilder(buildPlatform);
  }

  /**
   * Never cleared, so errors from repeated build calls on one builder accumulate.
   */
  private final List<BuildError> errors = Lists.newArrayList();
  
  private ProjectBuilder(BuildPlatform buildPlatform) {
    this.buildPlatform = buildPlatform;
  }

  /**
   * Both files must be given together. A null for either throws IllegalArgumentException before
   * any field is assigned, so a rejected call leaves earlier settings untouched.
   */
  public ProjectBuilder project(File projectDir, File buildConfigurationFile) {
    if (projectDir == null) {
      throw new IllegalArgumentException("Invalid null projectDir");
    }
    if (buildConfigurationFile == null) {
      throw new IllegalArgumentException("Invalid null buildConfigurationFile");
    }
    this.projectDir = projectDir;
    this.buildConfigurationFile = buildConfigurationFile;
    return this;
  }

  public ProjectBuilder outputDir(File outputDir) {
    this.outputDir = outputDir;
    return this;
  }

  public ProjectBuilder credentials(String serial, String username, String password) {
    this.serial = serial;
    this.username = username;
    this.password = password;
    return this;
  }

  public ProjectBuilder proxy(
      HttpHost httpsProxy, Credentials httpsProxyCredentials, HttpHost socksProxy,
      Credentials socksProxyCredentials) {
    this.httpsProxy = httpsProxy;
    this.httpsProxyCredentials = httpsProxyCredentials;
    this.socksProxy = socksProxy;
    this.socksProxyCredentials = socksProxyCredentials;
    return this;
  }

  public ProjectBuilder failOnError(boolean failOnError) {
    this.failOnError = failOnError;
    return this;
  }

  /**
   * If project was never called, projectDir and buildConfigurationFile are still null when they
   * reach CompilableProject.of and BuildConfiguration.of.
   */
  public BuildResult build(BuildMonitor monitor) throws BuildException {
    try {
      CompilableProject project = CompilableProject.of(projectDir);
      
      ProjectCompilerFactory factory = ProjectCompilerFactory.of(project).platform(buildPlatform).outputDir(outputDir);
      
      factory.serial(serial).credentials(username, password);
      factory.proxy(httpsProxy, httpsProxyCredentials, socksProxy, socksProxyCredentials);
      // The configuration is parsed from the file passed to project rather than derived from the
      // project directory.
      factory.configuration(BuildConfiguration.of(buildConfigurationFile));
      // The flag only ever switches fail-on-errors on; leaving it false makes no call, so the
      // factory keeps its own default.
      if (failOnError) {
        factory.failOnErrors();
      }

      ProjectCompiler compiler = factory.create();
      compiler.compile(monitor);
      
      // Copied before the result is built because BuildResult carries problems but not errors; a
      // build that throws adds nothing here.
      this.errors.addAll(compiler.getErrors());
      
      return new BuildResult(
          compiler.getLocalRunnableStrategy(), compiler.getArtifactDownloadUrl(),
          compiler.getProblems());
    } catch (Throwable t) {
      // Catching Throwable means runtime exceptions and Errors from any step, including
      // configuration parsing, also come back wrapped in BuildException after being logged with
      // the project directory.
      monitor.log("Unable to build project " + projectDir, t);
      throw new BuildException("Unable to build project " + projectDir, t);
    }
  }
  
  /**
   * A read-only view backed by the live list, so it also reflects errors added by later builds.
   */
  public List<BuildError> getErrors() {
    return Collections.unmodifiableList(this.errors);
  }
}
