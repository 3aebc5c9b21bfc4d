/*
 * Generates a project through the same compiler pipeline used for builds. It wraps the project
 * directory and model file in a CompilableProject, feeds it to ProjectCompilerFactory, compiles
 * with the given monitor and keeps the compiler's errors, returning no result. The configuration
 * is derived from the project itself, and a backend URL is injected only when that configuration
 * is mobile. As in ProjectBuilder, errors accumulate across calls and every failure surfaces as
 * BuildException.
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
import com.cyderex.project.build.configuration.MobileBuildConfiguration;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class ProjectGenerator {

  private final BuildPlatform buildPlatform;
  private File modelFile;
  private File projectDir;
  private File outputDir;

  private boolean failOnError;
  private String backendURL;

  public static ProjectGenerator createNew(BuildPlatform buildPlatform) {
    return new ProjectGenerator(buildPlatform);
  }

  private final List<BuildError> errors = Lists.newArrayList();

  private ProjectGenerator(BuildPlatform buildPlatform) {
    this.buildPlatform = buildPlatform;
  }

  /**
   * Only the project directory is checked for null; modelFile, outputDir and backendURL are taken
   * as given.
   */
  public ProjectGenerator project(File projectDir) {
    if (projectDir == null) {
      throw new IllegalArgumentException("Invalid null projectDir");
    }
    this.projectDir = projectDir;

    return this;
  }

  public ProjectGenerator outputDir(File outputDir) {
    this.outputDir = outputDir;
    return this;
  }

  public ProjectGenerator failOnError(boolean failOnError) {
    this.failOnError = failOnError;
    return this;
  }
  
  public ProjectGenerator backendURL(String backendURL) {
    this.backendURL = backendURL;
    return this;
  }

  public ProjectGenerator modelFile(File file) {
    modelFile = file;
    return this;
  }

  public void generate(BuildMonitor monitor) throws BuildException {
    try {
      CompilableProject project = CompilableProject.of(projectDir, modelFile);

      ProjectCompilerFactory factory = ProjectCompilerFactory.of(project)
          .platform(buildPlatform)
          .outputDir(outputDir);

      // For a MobileBuildConfiguration the backend URL is set even when it is still null; any
      // other configuration kind ignores it.
      BuildConfiguration configuration = BuildConfiguration.of(project);
      if (configuration instanceof MobileBuildConfiguration) {
        ((MobileBuildConfiguration)configuration).setBackendURL(backendURL);
      }
      factory.configuration(configuration);

      // Only switches fail-on-errors on; false leaves the factory's default.
      if (failOnError) {
        factory.failOnErrors();
      }

      ProjectCompiler compiler = factory.create();
      compiler.compile(monitor);
      
      // Appended after a successful compile; a run that throws adds no errors.
      this.errors.addAll(compiler.getErrors());

    } catch (Throwable t) {
      // Any Throwable is logged with the project directory and rethrown wrapped, so callers see
      // only BuildException.
      monitor.log("Unable to generate project " + projectDir, t);
      throw new BuildException("Unable to generate project " + projectDir, t);
    }
  }
  
  public List<BuildError> getErrors() {
    return Collections.unmodifiableList(this.errors);
  }
}
